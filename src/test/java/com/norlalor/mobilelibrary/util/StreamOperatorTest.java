package com.norlalor.mobilelibrary.util;

import static org.junit.Assert.assertThrows;

import com.norlalor.mobilelibrary.util.stream.StreamOperator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;

import org.junit.Test;

/** Copying one stream into another, whole or a chunk at a time (a download). */
public class StreamOperatorTest {

    @Test
    public void aCopyThatFailsToReadReportsTheError() {
        assertThrows(IOException.class, () -> StreamOperator.writeAllInputToOutput(new PipedInputStream(), new ByteArrayOutputStream()));
        assertThrows(IOException.class, () -> StreamOperator.writeChunkInputToOutput(new PipedInputStream(), new ByteArrayOutputStream()));
    }
}
