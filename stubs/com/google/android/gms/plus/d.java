// Stand-in for Google Play services' +1 button: a button that, when pressed, hands its listener a
// share intent for its link.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

public final class d extends FrameLayout {
    /** Annotation (0 none, 1 bubble, 2 inline). */
    public int bzL;
    /** Size (0 small, 1 medium, 2 tall, 3 standard). */
    public int el;
    /** The link that is +1'd. */
    public String bze;
    /** Request code of the share activity. */
    public int bzM;
    private f listener;
    private final Button button;

    public d(Context context) {
        super(context);
        button = new Button(context);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null && bze != null) {
                    listener.d(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, bze));
                }
            }
        });
        addView(button);
        setLayoutParams(new android.widget.RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** Applies the size and annotation: the label shows the annotation, the text size the size. */
    public void zza(Context context) {
        button.setText(bzL == 0 ? "+1" : "+1 " + (bze == null ? "" : bze));
        button.setTextSize(10f + 4f * el);
    }

    public void a(f clickListener) {
        listener = clickListener;
    }
}
