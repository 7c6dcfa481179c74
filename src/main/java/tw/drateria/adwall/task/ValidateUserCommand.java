/*
 * Sends caller-supplied request fields, plus the user identity and root flag, to the server and
 * reports the answer through the Result. The server code is stored under the code key rather than
 * set with setCode. The message is stored for both outcomes. On code 1111 any note is appended to
 * the message on a new line.
 */
package tw.drateria.adwall.task;

import java.util.HashMap;

import org.apache.http.Header;

import tw.drateria.adwall.SdkConfig;
import tw.drateria.adwall.comm.RequestParamsBuilder;
import tw.drateria.adwall.comm.UrlStore;
import tw.drateria.adwall.comm.UserSession;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import tw.drateria.adwall.util.HttpClient;
import tw.drateria.adwall.util.JsonResponse;
import tw.drateria.adwall.util.Logger;

/**
 * Validate user command.
 *
 */
public class ValidateUserCommand extends Command {

	@Override
	public void run() {
		Params params = getParams();
		if (params != null) {
			// The params entry is cast to HashMap<String,String>; a value of any other type throws
			// ClassCastException here.
			RequestParamsBuilder paramsBuilder = new RequestParamsBuilder((HashMap<String,String>)params.get("params"));
			paramsBuilder.put("ptnUser", UserSession.getInstance().getUserIdent());
			paramsBuilder.put("root", SdkConfig.rootFlag);
			AsyncHttpClient client = HttpClient.getClient();
			AsyncHttpResponseHandler res = new AsyncHttpResponseHandler() {

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] data, Throwable error) {
					notifyFailure();
				}

				@Override
				public void onSuccess(int statusCode, String response) {
					
					JsonResponse jr = new JsonResponse(response);
					Logger.logResponse(response);
					getResult().put("code", jr.getCode());
					// message starts empty, so the Result holds a non-null string even when the
					// server sends no message.
					String message = "";
					if (jr.has("message")) {
						message = jr.getString("message");
					}
					getResult().put("message", message);
					if (jr.getCode() == 1111) {
						if (jr.has("note")) {
							message += "\n" + jr.getString("note");
						}
						
						// This replaces the message stored above. Example: message ok and note see
						// app become ok, a line break, then see app.
						getResult().put("message", message);
						notifySuccess();
					}
					else {
						notifyFailure();
					}

				}
				
			};
			client.post(UrlStore.getInstance().getUrl(1019), paramsBuilder.build(), res);
		}
	}

}
