/*
 * Contract for list rows: createView builds a row once, bindView fills it per item.
 */
package tw.drateria.adwall.widget;

import android.content.Context;
import android.view.View;

public abstract class ItemBinder {
    public abstract View createView(Context context);

    public abstract void bindView(Context context, Object source);
}
