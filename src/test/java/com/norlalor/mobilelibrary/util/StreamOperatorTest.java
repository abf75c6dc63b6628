package com.norlalor.mobilelibrary.util;

import com.norlalor.mobilelibrary.util.stream.StreamOperator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;

import org.junit.Test;

/** Copying one stream into another. */
public class StreamOperatorTest {

    @Test(expected = IOException.class)
    public void aCopyThatFailsToReadReportsTheError() throws IOException {
        StreamOperator.writeAllInputToOutput(new PipedInputStream(), new ByteArrayOutputStream());
    }
}
