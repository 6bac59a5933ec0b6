package signin;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Player;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import jp.co.meldavex.BLUE.JniLib;
import jp.co.meldavex.BLUE.MainActivity;

/**
 * Ends MainActivity's sign-in tasks. Tag 0 (interactive sign-in): an account signs in, and a
 * failed silent attempt starts the sign-in screen for result 9001. Tag 1 (silent sign-in): an
 * account signs in, and a failure counts as signed out. Tag 2: the current player's display name
 * goes to native code.
 */
@SuppressWarnings("rawtypes")
public final class SignInCompleteListener implements OnCompleteListener {
	public final MainActivity activity;
	public final int tag;

	public SignInCompleteListener(MainActivity activity, int tag) {
		this.activity = activity;
		this.tag = tag;
	}

	@Override
	public final void onComplete(Task task) {
		switch (this.tag) {
			case 0:
				if (task.isSuccessful()) {
					this.activity.onSignInSucceeded((GoogleSignInAccount) task.getResult());
				}
				else {
					this.activity.startActivityForResult(this.activity.signInClient.getSignInIntent(), 9001);
				}
				break;
			case 1:
				if (task.isSuccessful()) {
					this.activity.onSignInSucceeded((GoogleSignInAccount) task.getResult());
				}
				else {
					this.activity.onSignInFailed();
				}
				break;
			case 2:
				if (task.isSuccessful()) {
					JniLib.nativeSetUserName(((Player) task.getResult()).getDisplayName());
				}
				break;
			default:
				break;
		}
	}
}
