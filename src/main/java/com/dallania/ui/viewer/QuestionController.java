/*
 * Handles two viewer requests. showQuestion opens a confirmation dialog and, on confirm, passes
 * the chosen recording and favorite, with the profile, to the subclass's onQuestionAnswered.
 * showAskForum builds a forum URL from the group config and the event node, opens a text dialog
 * and posts the message with the slide number. Subclasses supply onQuestionAnswered and the
 * remaining ViewerListener methods.
 */
package com.dallania.ui.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.norvivel.easacademy.R;
import com.dallania.config.EventNode;
import com.dallania.config.GroupConfig;
import com.dallania.config.UrlBuilder;
import com.dallania.loader.LoadListener;
import com.dallania.loader.LoadRequest;
import com.dallania.loader.LoaderHandler;
import com.dallania.loader.RequestQueue;
import com.dallania.model.Favorite;
import com.dallania.model.Profile;
import com.dallania.model.Recording;
import com.dallania.ui.AskForumDialog;
import com.dallania.ui.ConfirmDialog;

import java.net.URI;
import java.net.URISyntaxException;

public abstract class QuestionController implements ViewerFragment.ViewerListener{
	
	Activity activity = null;	
	GroupConfig forumScope;
	
	public QuestionController(Activity activity, GroupConfig forumScope){
		this.activity = activity;
		this.forumScope = forumScope;
	}
	
	@Override
	public final void showQuestion(final Recording rec, final Favorite fav, final Profile p){
		// user choose question ..
		new ConfirmDialog(activity, rec, fav, new ConfirmDialog.Listener(){
			@Override
			public void onConfirm(ConfirmDialog dlg, Recording recording, Favorite f) {
				// The dialog's own recording and favorite are passed on with the profile captured
				// from the call, and the dialog is dismissed only after the subclass has run.
				onQuestionAnswered(recording, f, p);
				dlg.dismiss();
			}
			@Override
			public void onCancel(ConfirmDialog dlg) {
				dlg.dismiss();
			}
			
		}).show();
	}
	public abstract void onQuestionAnswered(Recording rec, Favorite fav, Profile p);
	
	@Override
	public final void showAskForum(EventNode node, final int slideIndex){
		// user choose open forum..
		UrlBuilder urlBuilder = null;
		try{
			// The query names the group by the node id and adds the node's event, conference and
			// module ids.
			urlBuilder = new UrlBuilder(
					new URI(forumScope.buildUrl(activity,"type=askforum","group="+node.getId(),"event="+node.eventId,"conf="+node.conferenceId,"module="+node.moduleId))
					);
		}catch(URISyntaxException ex){
			// An unparsable URL ends the call without opening the dialog or telling the user.
			return;
		}
		final UrlBuilder url = urlBuilder;
		new AskForumDialog(activity, new AskForumDialog.Listener(){
			@Override
			public void onSubmit(final AskForumDialog dialog, String msg){
				// Each submission gets a new queue that holds only this request.
				RequestQueue queue = new RequestQueue();
				LoadRequest req = new LoadRequest(activity, forumScope,url,new LoaderHandler(
						new LoadListener(){
							@Override
							public void onStarted(LoadRequest req){
								// The dialog closes when the request starts, not when it
								// completes.
								dialog.dismiss();
							}
							@Override
							public void onError(LoadRequest req){
								// re-enable the dialog and report the network error
								dialog.progress.setVisibility(View.GONE);
								dialog.input.setEnabled(true);
								dialog.submitButton.setEnabled(true);
								AlertDialog.Builder builder = new AlertDialog.Builder(dialog.getContext());
								builder.setMessage(R.string.error_network_msg)
										.setPositiveButton("OK", new DialogInterface.OnClickListener(){
											@Override
											public void onClick(DialogInterface alert, int which){
												alert.dismiss();
											}
										});
								builder.show();
							}
							// Completion, failure, progress and bitmap events need no handling for
							// a forum post.
							@Override
							public void onCompleted(LoadRequest req){
							}
							@Override
							public void onFailed(LoadRequest req){
							}
							@Override
							public void onProgress(LoadRequest req){
							}
							@Override
							public void onBitmapLoaded(LoadRequest req){
							}
				}));
				req.addFormParam("forumtext", msg);
				// Slide numbers are sent one-based: slideIndex 0 is sent as "1".
				req.addFormParam("slideno",String.valueOf(slideIndex+1));
				queue.enqueue(req);
			}
			@Override
			public void onCancel(AskForumDialog dialog) {
				dialog.dismiss();
			}
		}).show();
	}
}
