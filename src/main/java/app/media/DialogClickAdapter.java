package app.media;

import android.content.DialogInterface;

import org.json.JSONObject;

/**
 * Click listeners for the update dialog and the track selection dialog.
 */
public final class DialogClickAdapter implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object payload;

    /**
     * Kind 0 expects an UpdateManager target and a JSONObject payload. Other kinds expect a
     * TrackSelectionDialogBuilder and a TrackSelectionView.
     */
    public DialogClickAdapter(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                ((UpdateManager) target).startUpdate((JSONObject) payload);
                return;
            default:
                // media3 offers no public click hook on the builder; nothing creates this kind.
                return;
        }
    }
}
