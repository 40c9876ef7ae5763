/*
 * Supplies an array of class names, looked up through a Context.
 */
package com.mivorio.dev28487.app291093;

import android.content.Context;

public interface ClassNamesProvider {
    String[] getClassNamesArray(Context context);
}
