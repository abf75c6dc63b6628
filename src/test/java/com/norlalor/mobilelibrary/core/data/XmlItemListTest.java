/*
 * Serves XML from a loopback HttpServer whose first answer is truncated and whose later answers
 * are complete, then fetches a Sheets list twice through the same caller. The first fetch must
 * report a failure as a String. The second must parse both sheet elements with their ids and
 * titles. Both requests must carry a header built from the state's authToken.
 */
package com.norlalor.mobilelibrary.core.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.calveria.testing.AppTest;
import com.norlalor.mobilelibrary.interfaces.Fetchable;
import com.norlalor.mobilelibrary.interfaces.ItemFetcher;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * A caller's list fetched from an XML answer. The stand-in API server answers JSON only, so the XML comes
 * from a small HTTP server of this test on 127.0.0.1.
 */
public class XmlItemListTest extends AppTest {

    /** The caller's list: each repeated {@code sheet} element becomes a Sheet. */
    public static class Sheets extends GenericItemList<Sheet> {
        /**
         * The address comes from the state bundle, which the test points at its own server.
         */
        @Override
        public String getURI(Bundle state) {
            return state.getString("sheetsUrl");
        }

        @Override
        public GenericItemList<Sheet> fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            // The first child is under key "sheet" and later ones under "sheet[1]", "sheet[2]" and
            // so on; the loop stops at the first missing key, so with two sheets it reads "sheet"
            // and "sheet[1]" and ends at "sheet[2]".
            for (int i = 0; bundle.containsKey(i == 0 ? "sheet" : "sheet[" + i + "]"); i++) {
                Sheet sheet = new Sheet();
                sheet.fromBundle(bundle.getBundle(i == 0 ? "sheet" : "sheet[" + i + "]"));
                add(sheet);
            }
            return this;
        }
    }

    public static class Sheet extends GenericItem {
        String title;

        @Override
        public GenericItem fromBundle(Bundle b) {
            super.fromBundle(b);
            // The keys match the child element names, as the assertions on id 7 and title Ground
            // floor show.
            setId(b.getString("id"));
            title = b.getString("title");
            return this;
        }

        @Override
        public String[] getSearchableAttributes() {
            return new String[]{title};
        }
    }

    @Test
    public void xmlAnswerBecomesItemsWithTheirFieldsOnceItIsWellFormed() throws Exception {
        List<String> authorizations = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, which is read back to build sheetsUrl.
        HttpServer xml = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        xml.createContext("/sheets.xml", exchange -> {
            authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
            // The size of authorizations counts requests: the first answer stops inside the second
            // sheet's id, so it is not well-formed, while later answers close every element.
            byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><sheets>"
                    + "<sheet><id>7</id><title>Ground floor</title></sheet>"
                    + (authorizations.size() == 1 ? "<sheet><id>8" : "<sheet><id>8</id><title>Roof</title></sheet></sheets>"))
                    .getBytes(StandardCharsets.UTF_8); // the first answer is cut short
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            // The length given is the byte count of the UTF-8 body, so the response goes out with
            // a fixed Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        xml.start();
        try {
            Bundle state = new Bundle();
            state.putString("sheetsUrl", "http://127.0.0.1:" + xml.getAddress().getPort() + "/sheets.xml");
            state.putString("authToken", "T1");
            List<Object> results = new CopyOnWriteArrayList<>();
            ItemFetcher<Fetchable> caller = fetcherInto(results);
            new Sheets().fetch(state, caller);
            waitUntil("the failure", () -> !results.isEmpty());
            assertTrue(results.get(0) instanceof String);

            // the malformed answer was not kept: the next fetch asks the server again
            new Sheets().fetch(state, caller);
            waitUntil("the list", () -> results.size() == 2);
            Sheets sheets = (Sheets) results.get(1);
            assertEquals(2, sheets.size());
            assertEquals("7", sheets.get(0).getId());
            assertEquals("Ground floor", sheets.get(0).title);
            assertEquals("Roof", sheets.get(1).title);
            Sheet probe = new Sheet();
            probe.setId("8");
            assertSame(sheets.get(1), sheets.selectById(probe));
            assertEquals(List.of("Token token=T1", "Token token=T1"), authorizations);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            xml.stop(0);
        }
    }
}
