/*
 * Stand-in for the data-binding runtime's base class (android.databinding.ViewDataBinding), which
 * no registry serves. It holds the bound layout's root view, as the real base does.
 */
package android.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    private final View root;

    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
