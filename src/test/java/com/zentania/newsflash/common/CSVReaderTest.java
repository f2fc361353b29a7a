package com.zentania.newsflash.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import org.junit.Test;

public class CSVReaderTest {
    @Test
    public void readsQuotedFieldsAfterTheHeader() throws Exception {
        CSVReader reader = new CSVReader(new StringReader(
                "name,label,packages\n\"cnn\",\"CNN, US\",\"a;b\"\nx,\"say \"\"hi\"\"\",\"two\nlines\"\n"), 1);
        assertArrayEquals(new String[]{"cnn", "CNN, US", "a;b"}, reader.readNext());
        assertArrayEquals(new String[]{"x", "say \"hi\"", "two\nlines"}, reader.readNext());
        assertNull(reader.readNext());
    }
}
