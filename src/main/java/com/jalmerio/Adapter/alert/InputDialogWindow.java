/*
 * Shows a dialog with a multi-line text box; on submit, the typed text and the saved user code go
 * to the feedback endpoint on a background task, and a toast reports the outcome.
 */
package com.jalmerio.Adapter.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.Toast;

import com.jalmerio.client.api.TwmoaClient;
import com.jalmerio.utils.GlobalDefine;

import org.json.JSONObject;

/**
 * Feedback dialog: the text typed is sent to the server with the saved user's code.
 */
public class InputDialogWindow {

	public static void open(final Context context, String title) {
		final EditText content = new EditText(context);
		content.setHint("请输入您的意见");
		content.setMinLines(3);
		new AlertDialog.Builder(context).setTitle(title).setView(content)
		.setPositiveButton("提交", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Read at submit time, not when the dialog opens; with no saved user the code is
				// an empty string.
				String uscode = context.getSharedPreferences(GlobalDefine.PREFS_NAME, Context.MODE_PRIVATE).getString("usercode", "");
				new feedback(context).execute(uscode, content.getText().toString());
			}
		})
		.setNegativeButton("取消", null)
		.show();
	}

	private static class feedback extends AsyncTask<String, Integer, JSONObject> {
		private Context context;

		feedback(Context context) {
			this.context = context;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			try {
				// params[0] is the user code and params[1] the text, in the order execute passes
				// them.
				return TwmoaClient.feedback(params[0], params[1]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				// A null result from a failed request throws here and is caught, so it ends in the
				// failure toast, as does any type other than "ok".
				if ("ok".equals(result.getString("type"))) {
					Toast.makeText(context, "反馈成功！", Toast.LENGTH_SHORT).show();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Toast.makeText(context, "反馈失败！", Toast.LENGTH_SHORT).show();
		}
	}
}
