/*
 * Builds the quit-confirmation dialog, with Japanese or English text chosen by the default locale.
 * OK writes a "stop" status log entry and finishes the host activity; cancel only dismisses the
 * dialog.
 */
package jp.co.solritec;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.Locale;

import jp.co.solritec.QUI.QUILog;
import jp.co.solritec.quattro.R;

public class ConfirmDialog extends DialogFragment {

    // 日本語ロケールかどうか
    private boolean isJa(){
        // Only exact ja_JP or plain ja match, so Japanese with any other region gets the English
        // text.
        return (Locale.getDefault().equals(Locale.JAPAN) || Locale.getDefault().equals(Locale.JAPANESE));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.getActivity());
        // タイトルとメッセージ
        alertDialogBuilder.setTitle(isJa() ? "確認" : "Confirm");
        String appName = this.getString(R.string.app_name);
        alertDialogBuilder.setMessage(isJa() ? (appName + "を終了しますか？") : ("Are you sure you want to quit " + appName + "?"));

        // 肯定ボタンとリスナー
        alertDialogBuilder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The status is logged before finishing, while getActivity still returns
                        // the host.
                        QUILog.getInstance(getActivity()).saveStatusLog("stop");
                        getActivity().finish();
                    }
                });
        // 否定ボタンとリスナー
        alertDialogBuilder.setNegativeButton(
                isJa() ? "キャンセル" : "CANCEL",
                null);
        // ダイアログの作成
        return alertDialogBuilder.create();
    }

}
