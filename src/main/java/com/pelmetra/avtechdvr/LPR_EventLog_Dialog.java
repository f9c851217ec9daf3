/*
 * Shows a detail dialog for one plate log entry, filling time, user name, plate and list labels
 * from the entry, and keeps the dialog's photo views so the photo can be set afterward.
 * ShowPlateLogDetailDialog must run first, because showPlatePhoto only acts on the views stored by
 * the most recent dialog.
 */
package com.pelmetra.avtechdvr;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class LPR_EventLog_Dialog implements TypeDefine {
    public LPR_EventLog parent;
    private ImageView ivPhotoImage;
    private TextView tvNoPhoto;

    private void LOG(TypeDefine.LL level, String format) {
        PelmetraLib.LOG(level, "LPR_Dialog", format);
    }

    public LPR_EventLog_Dialog(LPR_EventLog parent) {
        LOG(TypeDefine.LL.V, "LPR_EventLog_Dialog create()");
        this.parent = parent;
    }

    public void ShowPlateLogDetailDialog(LPR_EventLog.PlateLogBaseOO logOO) {
        View view = View.inflate(parent, R.layout.lpr_event_log_dialog, null);

        // Timestamp holds seconds since 1970 and is turned into display text by the library
        // helper.
        String timeStamp = PelmetraLib.getTimeFrom1970Secs(logOO.Timestamp);
        ((TextView) view.findViewById(R.id.tvTime)).setText(timeStamp);
        ((TextView) view.findViewById(R.id.tvUserName)).setText(logOO.Name);
        ((TextView) view.findViewById(R.id.tvPlate)).setText(logOO.Plate);
        TextView txtViewListname = (TextView) view.findViewById(R.id.tvList);
        // Matching is exact and case-sensitive, so any other value, lowercase included, falls to
        // the visitor label, which keeps the layout's default text color.
        if (logOO.List.equals("WHITE")) {
            txtViewListname.setText(R.string.lprListWhite);
            txtViewListname.setTextColor(parent.getResources().getColor(R.color.list_green));
        } else if (logOO.List.equals("BLACK")) {
            txtViewListname.setText(R.string.lprListBlack);
            txtViewListname.setTextColor(parent.getResources().getColor(R.color.list_red));
        } else {
            txtViewListname.setText(R.string.lprLogVisitor);
        }

        // Each call overwrites these fields, so a photo set later always goes to the newest
        // dialog.
        ivPhotoImage = (ImageView) view.findViewById(R.id.ivPhotoImage);
        tvNoPhoto = (TextView) view.findViewById(R.id.tvNoPhoto);

        String strDialogTilte = parent.getString(R.string.lprLogTitle);
        PelmetraLib.NewAlertDialogBuilder(parent).setTitle(strDialogTilte)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setView(view).show();
    }

    /**
     * @param bm -- plate photo, or null when there is none
     */
    public void showPlatePhoto(Bitmap bm) {
        // Called before any dialog has been built, this does nothing.
        if (ivPhotoImage == null)
            return;

        if (bm == null) {
            // A null bitmap shows the placeholder image and reveals the no-photo label.
            ivPhotoImage.setImageResource(R.drawable.pictures_no);

            if (tvNoPhoto != null)
                tvNoPhoto.setVisibility(View.VISIBLE);
        } else
            ivPhotoImage.setImageBitmap(bm);
    }
}
