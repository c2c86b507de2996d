/*
 * Shows and posts the comments of one manga, kept in the Firebase Realtime Database under the
 * manga's id. loadComments sets up four things: a listener on the whole node that only detects an
 * empty node, a FirebaseRecyclerAdapter over the newest 30 comments, auto-scroll to new rows, and
 * an input box whose send button opens a confirmation dialog. Confirming the dialog makes
 * sendComment push a Comment. loadComments uses the views found in onCreateView, so setManga works
 * only after that, and manga must first come from setup or from the saved id. releaseComments
 * detaches the previous adapter and listener before each reload and on destroy.
 */
package com.obvelor.mangaz.control.chaplist;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obvelor.mangaz.R;
import com.obvelor.mangaz.control.firebase.CommentViewHolder;
import com.obvelor.mangaz.control.firebase.FirebaseUtil;
import com.obvelor.mangaz.model.db.MangaStore;
import com.obvelor.mangaz.model.object.Manga;
import com.obvelor.mangaz.model.object.user.Comment;

/**
 * One shared fragment until it is destroyed. setup and setManga overwrite the state every caller
 * sees.
 */
public class CommentsFragment extends Fragment {
    private final String tag = "CommentsFragment";
    /**
     * Set by setup, else taken from the host activity in onCreateView; used for drawables, dialogs
     * and toasts.
     */
    private Context context;
    private RelativeLayout rootView;
    private RecyclerView commentList;
    private ProgressBar loadingBar;
    private TextView emptyText;
    private EditText commentInput;
    private TextView sendButton;

    private Manga manga;
    private String userName;
    private String userPhoto;

    /**
     * Replaced on every loadComments; when it is non-null, commentsRef and emptyCheckListener are
     * set as well, which releaseComments relies on.
     */
    private FirebaseRecyclerAdapter<Comment, CommentViewHolder> adapter;
    // Where the empty-list check listens, kept so that it can be removed with the adapter.
    private DatabaseReference commentsRef;
    private ValueEventListener emptyCheckListener;
    private LinearLayoutManager layoutManager;

    /**
     * Shared loader that fetches commenter photos asynchronously.
     */
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    private static CommentsFragment instance = null;

    /**
     * Every call returns the same object after the first, until that one is destroyed.
     */
    public static CommentsFragment getInstance(){
        // The first check, outside the lock, skips locking once an instance exists; the second
        // check stops two threads from both creating one.
        if(instance == null){
            synchronized (CommentsFragment.class){
                if(instance == null){
                    instance = new CommentsFragment();
                }
            }
        }
        return instance;
    }

    /**
     * Only stores the context and manga; nothing is loaded until onCreateView or setManga runs.
     */
    public void setup(Context context, Manga manga){
        this.context = context;
        this.manga = manga;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.comments_fragment, container, false);
        // Lets the fragment work when setup was not called before the view is created.
        if(context == null) {
            context = getActivity();
        }

        // The author name and photo for sent comments are read once per view creation: "Anonymous"
        // with no photo when there is no account.
        if(FirebaseUtil.getAccount() == null){
            userName = "Anonymous";
            userPhoto = null;
        }
        else {
            userName = FirebaseUtil.getAccount().getUser_name();
            userPhoto = FirebaseUtil.getAccount().getPhoto_url();
        }

        // After recreation, the manga is reloaded from the local store by the id written in
        // onSaveInstanceState, replacing any manga given to setup.
        if(savedInstanceState != null){
            long mangaId = savedInstanceState.getLong("onSaveMangaId");
            MangaStore mangaStore = new MangaStore(context);
            manga = mangaStore.getManga(mangaId);
        }

        rootView = root.findViewById(R.id.root_view);
        emptyText = root.findViewById(R.id.tv_no_comment);
        commentInput = root.findViewById(R.id.edt_comment);
        sendButton = root.findViewById(R.id.btn_send);
        loadingBar = root.findViewById(R.id.pr_comment);
        commentList = root.findViewById(R.id.comments_recycle);
        layoutManager = new LinearLayoutManager(context);
        // Items stack from the bottom, so the newest comments sit next to the input box.
        layoutManager.setStackFromEnd(true);

        loadComments();

        return root;
    }

    /**
     * Needs onCreateView to have run, because loadComments uses its views.
     */
    public void setManga(Manga manga){
        this.manga = manga;
        loadComments();
    }

    private void loadComments(){
        // The listeners of an earlier manga or view stop before new ones start.
        releaseComments();
        /**Check empty list of comments*/
        commentsRef = FirebaseUtil.getCommentRef().child(manga.getId()+"");
        // Listens to the whole comment node but acts only when the node is missing; a non-empty
        // list hides the loading bar through populateViewHolder instead.
        emptyCheckListener = commentsRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (!dataSnapshot.exists()){
                    emptyText.setVisibility(View.VISIBLE);
                    loadingBar.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A failed read shows the empty text in place of the loading bar.
                emptyText.setVisibility(View.VISIBLE);
                loadingBar.setVisibility(View.INVISIBLE);
            }
        });

        // limitToLast(30) keeps only the last 30 children by key; push keys sort by creation time,
        // so these are the newest comments.
        adapter = new FirebaseRecyclerAdapter<Comment, CommentViewHolder>(Comment.class,
                R.layout.item_comment, CommentViewHolder.class, FirebaseUtil.getCommentRef().child(manga.getId()+"").limitToLast(30)){
            @Override
            protected void populateViewHolder(CommentViewHolder viewHolder, Comment model, int position) {
                // Any bound row means the list is not empty.
                emptyText.setVisibility(View.INVISIBLE);
                loadingBar.setVisibility(View.INVISIBLE);

                viewHolder.commentTv.setText(model.getText());
                viewHolder.messengerTv.setText(model.getName());
                // Commenters without a photo get the default account icon.
                if(model.getPhotoUrl() == null){
                    viewHolder.messengerImage
                            .setImageDrawable(ContextCompat.getDrawable(CommentsFragment.this.context,
                                    R.drawable.ic_account_circle_black_36dp));
                    
                }
                else{
                    imageLoader.displayImage(model.getPhotoUrl(), viewHolder.messengerImage);
                }
            }
        };

        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                int friendlyMessageCount = adapter.getItemCount();
                Log.d(tag, "friendlyMessageCount: " + friendlyMessageCount);
                // With 5 rows after one is appended at positionStart 4, a last visible row of 3 or
                // 4 scrolls to row 4, while a last visible row of 1 (user scrolled up) does not.
                // The pre-decrement only changes the local count, and only runs when the second
                // clause failed.
                int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                Log.d(tag, "lastVisiblePosition: " + lastVisiblePosition);
                Log.d(tag, "positionStart: " + positionStart);
                // If the recycler view is initially being loaded or the
                // user is at the bottom of the list, scroll to the bottom
                // of the list to show the newly added message.
                if (lastVisiblePosition == -1 ||
                        (positionStart >= (friendlyMessageCount - 1) &&
                        lastVisiblePosition == (positionStart - 1)) ||
                        (positionStart >= (--friendlyMessageCount) &&
                                lastVisiblePosition == (positionStart))) {
                    commentList.scrollToPosition(positionStart);
                }
            }
        });
        commentList.setLayoutManager(layoutManager);
        commentList.setAdapter(adapter);

        // Caps input at 300 characters; longer pasted text is cut.
        commentInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(300)});
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Whitespace-only text keeps sending disabled.
                if(s.toString().trim().length() > 0){
                    sendButton.setEnabled(true);
                }
                else{
                    sendButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });
        // Starts disabled until the watcher sees non-blank text.
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSendDialog();
            }
        });
    }
    /**
     * Stops the adapter and the empty-list check that loadComments started, if it has run.
     */
    private void releaseComments(){
        // adapter.cleanup() detaches the FirebaseUI adapter from its query.
        if (adapter != null) {
            adapter.cleanup();
            commentsRef.removeEventListener(emptyCheckListener);
        }
    }

    /**
     * Last dialog shown, kept so that its button handlers can dismiss it.
     */
    private AlertDialog dialog = null;
    private void showSendDialog(){
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Needs a signed-in Firebase user; otherwise only a toast is shown and nothing is sent.
        if(auth.getCurrentUser() == null){
            Toast.makeText(context, R.string.not_signin_yet, Toast.LENGTH_SHORT).show();
        }
        else {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setTitle(context.getResources().getString(R.string.submit_comment));
            dialogBuilder.setMessage(context.getResources().getString(R.string.send_message));
            dialogBuilder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendComment();
                    commentInput.setText("");
                    if (CommentsFragment.this.dialog != null) CommentsFragment.this.dialog.dismiss();
                }
            });
            dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (CommentsFragment.this.dialog != null) CommentsFragment.this.dialog.dismiss();
                }
            });
            dialog = dialogBuilder.create();
            dialog.show();
        }
    }
    private void sendComment(){
        // The comment carries the manga id as text, the current input, and the name and photo
        // captured in onCreateView.
        Comment comment = new Comment(manga.getId()+"", commentInput.getText().toString(), userName, userPhoto);

        // push() adds a child under a new time-ordered unique key, so the adapter's query receives
        // it as the newest row.
        FirebaseUtil.getCommentRef().child(manga.getId()+"").push().setValue(comment);
        commentInput.setText("");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back by onCreateView to reload the manga after recreation.
        outState.putLong("onSaveMangaId", manga.getId());
    }
    @Override
    public void onResume(){
        super.onResume();
    }
    @Override
    public void onPause(){
        super.onPause();
    }
    @Override
    public void onDestroy(){
        // Detaches the database listeners so their callbacks no longer touch this fragment's
        // views.
        releaseComments();
        // The next screen gets a new fragment, so this one no longer holds the old activity.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
