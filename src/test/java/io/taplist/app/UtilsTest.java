package io.taplist.app;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UtilsTest {

    @Test
    public void noAccessCodeWithoutItsCookie() {
        assertNull(Utils.getTaplistAccessCode(null));
        assertNull(Utils.getTaplistAccessCode("theme=dark; taplist_access_code_old=1"));
    }
}
