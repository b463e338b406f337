import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends PhoneTest {

    @Test
    public void showsTheMainMenu() {
        assertEquals("ThaanaSMS", menu.getTitle());
        assertEquals(6, menu.size());
        assertEquals(" New Message", menu.getString(0));
        assertEquals(" InBox", menu.getString(1));
        assertEquals(" About", menu.getString(5));
    }
}
