import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ComposeTest extends PhoneTest {

    @Test
    public void thaanaKeysTransliterate() {
        select(0);
        ComposeTarget editor = (ComposeTarget) showing(ComposeTarget.class);
        keys('2', '2', '#', '0', '3');
        command("Transliterate");
        assertEquals("bà dÄ", editor.ticker.getString());
    }
}
