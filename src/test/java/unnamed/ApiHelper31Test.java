/*
 * Each ApiHelper31 corner getter must read its own corner slot from WindowInsets.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.view.RoundedCorner;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiHelper31Test {

    @Test
    public void eachCornerGetterReturnsItsOwnCorner() {
        WindowInsets.Builder builder = new WindowInsets.Builder();
        // Every corner is built with its slot number as its position. The position a getter
        // returns therefore shows which slot it read: TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT and
        // BOTTOM_LEFT are positions 0 to 3.
        for (int position = 0; position < 4; position++) {
            builder.setRoundedCorner(position, new RoundedCorner(position, 10, 20, 20));
        }
        WindowInsets insets = builder.build();
        assertEquals(RoundedCorner.POSITION_TOP_LEFT, ApiHelper31.getTopLeftCorner(insets).getPosition());
        assertEquals(RoundedCorner.POSITION_TOP_RIGHT, ApiHelper31.getTopRightCorner(insets).getPosition());
        assertEquals(RoundedCorner.POSITION_BOTTOM_RIGHT, ApiHelper31.getBottomRightCorner(insets).getPosition());
        assertEquals(RoundedCorner.POSITION_BOTTOM_LEFT, ApiHelper31.getBottomLeftCorner(insets).getPosition());
    }
}
