/*
 * Replacement for FancyButton of the fancybuttons library, which is not served here: a plain
 * button, with the text its layout gives it.
 */
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class FancyButton extends AppCompatButton {
    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
