/*
 * Lets the host activity show a snackbar with one action.
 */
package uk.co.valrirex.petrolhead;

import android.view.View;

public interface SnackBarProvider {

    void snackBar(int titleId, int actionId, View.OnClickListener listener);

}
