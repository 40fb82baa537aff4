/*
 * Shows the comment thread of one post, fetched from the server, in a list where top-level
 * comments appear first and each thread's replies are expanded under their root on demand.
 * loadComments fills allComments, and buildVisibleList copies the roots into visibleComments,
 * which the adapter renders. expandComment and collapseComment splice a root's replies in and out
 * of that list, ordered depth-first by addReplies. Posting, deleting and reporting go through Ion
 * requests that set busy. Post and delete end in loadComments, which clears busy and uses
 * pendingOpenId to scroll to a given comment or expand the thread that holds it.
 */
package com.calnovia.meme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsActivity extends AppCompatActivity implements View.OnClickListener {

    SharedPreferences prefs;
    RecyclerView commentList;
    LinearLayoutManager layoutManager;

    RelativeLayout inputLayout;
    EditText inputText;
    ImageButton sendButton;
    ImageButton backButton;
    ImageView myAvatar;
    Button loginButton;

    SwipeRefreshLayout swipeLayout;
    ProgressBar progressBar;
    TextView noCommentsText;

    /**
     * insertIndex is the write cursor addReplies shares across its recursive calls; expandComment
     * resets it to 0 before each reordering.
     */
    int postId, insertIndex, userId;
    /**
     * busy is set while a post, delete or report request runs and blocks row taps and swipe
     * refresh; loadComments' callback clears it.
     */
    boolean keyboardOpen, loggedIn, busy;
    /**
     * Id of the comment to reveal after the next loadComments finishes; 0 means none.
     */
    int pendingOpenId;

    /**
     * allComments holds every parsed comment in server order, visibleComments the rows on screen,
     * and replies is scratch space for one thread during expansion.
     */
    ArrayList<Comment> allComments;
    ArrayList<Comment> visibleComments;
    ArrayList<Comment> replies;
    /**
     * expandedRoot is the single root whose thread is open, or null; replyTarget is the comment a
     * new post answers, or null for a top-level post.
     */
    Comment expandedRoot, replyTarget;
    CommentAdapter adapter;

    /**
     * Pixels per dp, used to turn the hidden window height into dp; stays 1 until onCreate
     * measures it.
     */
    private float density = 1;


    /**
     * Renders visibleComments directly, so any change to that list must be followed by the
     * matching notify call on this adapter.
     */
    public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private LayoutInflater inflater;

        // Constructor
        CommentAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        // Total number of rows
        @Override
        public int getItemCount() {
            return visibleComments.size();
        }

        // Return the view type of the item at position for the purposes of view recycling.
        @Override
        public int getItemViewType(int position) {

            // The row type comes from the comment: 0 is a loading row, 2 is a comment whose server
            // state is not 1, and any other value is a normal comment.
            return visibleComments.get(position).type;
        }


        //Create viewholder for RecyclerView
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Types 0 and 2 get static layouts; every other type falls through to the full comment
            // layout.
            if (viewType == 0) {

                View view = inflater.inflate(R.layout.comment_loading, parent, false);
                return new LoadingHolder(view);
            }
            if (viewType == 2) {

                View view = inflater.inflate(R.layout.comment_delete, parent, false);
                return new DeleteHolder(view);
            }

            // comment type
            View view = inflater.inflate(R.layout.comment_item, parent, false);
            return new CommentHolder(view, viewType);
        }


        //Bind viewholder with data
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // Loading and deleted rows show fixed content, so only comment rows are bound.
            if (holder instanceof LoadingHolder) return;
            if (holder instanceof DeleteHolder) return;

            CommentHolder cH = (CommentHolder) holder;
            Comment comm = visibleComments.get(position);

            cH.bind(comm);
        }

        // Deleted item viewholder
        public class DeleteHolder extends RecyclerView.ViewHolder {

            DeleteHolder(View itemView) {
                super(itemView);
            }
        }

        // Loading... viewholder
        public class LoadingHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;

            LoadingHolder(View itemView) {
                super(itemView);
                progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar1);
            }
        }

        // Comment viewholder
        public class CommentHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            int viewType;
            View rootView;

            ImageView avatar;
            TextView titleText;
            TextView dateText;
            TextView contentText;

            LinearLayout replyButton;
            ImageView replyIcon;
            TextView replyCountText;

            Comment comment;

            CommentHolder(View itemView, int viewType) {
                super(itemView);
                this.viewType = viewType;
                rootView = itemView;
                rootView.setOnClickListener(this);

                avatar = (ImageView) itemView.findViewById(R.id.img_avatar);
                titleText = (TextView) itemView.findViewById(R.id.txt_comment_tittle);
                dateText = (TextView) itemView.findViewById(R.id.txt_comment_date);
                contentText = (TextView) itemView.findViewById(R.id.txt_comment_content);

                replyButton = (LinearLayout) itemView.findViewById(R.id.btn_reply);
                replyIcon = (ImageView) itemView.findViewById(R.id.img_reply);
                replyCountText = (TextView) itemView.findViewById(R.id.txt_reply);
            }

            // Bind data to comment item
            void bind(Comment comm) {
                comment = comm;
                // Indents 10 dp per depth level, e.g. depth 2 at 3 px per dp gives a 60 px left
                // margin; replies also get a 1 dp bottom gap and roots get none.
                int left = (int) (comment.depth * Utils.dpToPx(CommentsActivity.this, 10));
                int bottom = comment.depth != 0? (int) Utils.dpToPx(CommentsActivity.this, 1) : 0;

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) rootView.getLayoutParams();
                // Margins are set on every bind because recycled views keep the margins of the row
                // they last showed.
                params.setMargins(left, 0, 0, bottom);

                Utils.loadAvatar(avatar, comment.authorId);
                titleText.setText(comment.author);
                contentText.setText(comment.text);
                dateText.setText(Utils.timeAgo(comment.age));


                // The expanded root is highlighted, other roots are transparent, and replies get
                // the sub-item color, so every branch resets the background left by a recycled
                // row.
                if (comment.expanded == 1) {
                    rootView.setBackgroundColor(getResources().getColor(R.color.colorItemHeader));
                } else {
                    if (comment.depth == 0)
                        rootView.setBackgroundColor(0x00000000);
                    else
                        rootView.setBackgroundColor(getResources().getColor(R.color.colorSubItem));
                }

                // INVISIBLE rather than GONE keeps the row layout the same with or without
                // replies; the click listener is attached only when there are replies to open.
                if (comment.replyCount == 0) {

                    replyButton.setVisibility(View.INVISIBLE);

                } else {
                    replyButton.setVisibility(View.VISIBLE);
                    replyCountText.setText(""+comment.replyCount);
                    replyButton.setOnClickListener(this);
                }
            }

            // user click events
            @Override
            public void onClick(View v)
            {
                // Taps are ignored while a request is running, because the reload that follows it
                // rebuilds visibleComments.
                if (busy) return;

                if (v == rootView) {

                    showCommentMenu(rootView, comment);

                } else { // replyButton

                    // Only one thread is open at a time: opening a second root first collapses the
                    // open one, then expands the tapped one 350 ms later.
                    if (comment.expanded == 0) {
                        if (expandedRoot != null) {
                            collapseComment(expandedRoot);

                            commentList.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // A tap in the meantime may have expanded a root already.
                                    if (expandedRoot == null) expandComment(comment, null);
                                }
                            }, 350);

                        } else {
                            expandComment(comment, null);
                        }

                    } else {
                        collapseComment(comment);
                    }
                }
            }
        }
    }

    /**
     * Opens the per-comment popup; reply stores the target and updates the input hint, profile
     * opens the author's profile, and delete and report send their requests.
     */
    void showCommentMenu(View anchor, final Comment comment) {

        PopupMenu popup = new PopupMenu(this, anchor, Gravity.END);

        popup.inflate(R.menu.reply_menu);

        // getItem(3) is the fourth entry of reply_menu; it is hidden unless Utils.initialized is
        // true.
        if (!Utils.initialized) {
            Menu m = popup.getMenu();
            MenuItem mnDel = m.getItem(3);
            mnDel.setVisible(false);
        }

        popup.show();

        PopupMenu.OnMenuItemClickListener listener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.mn_reply) {
                    replyTarget = comment;
                    updateReplyHint();

                } else if (item.getItemId() == R.id.mn_profile) {
                    openProfile(comment.authorId, comment.author);

                } else if (item.getItemId() == R.id.mn_delete) {
                    deleteComment(comment);
                    return true;

                } else if (item.getItemId() == R.id.mn_report) {
                    reportComment(comment);
                    return true;

                } else {
                    Toast.makeText(CommentsActivity.this, R.string.str_underdev, Toast.LENGTH_LONG).show();
                    // Any other item only shows the under-development toast and reports the click
                    // as unhandled.
                    return false;
                }
                return true;
            }
        };

        popup.setOnMenuItemClickListener(listener);
    }

    /**
     * Sends the delete request and then reloads the list; busy stays set until loadComments'
     * callback clears it.
     */
    private void deleteComment(final Comment comment) {
        Log.i("***DELETE COMMENT", "ID:"+comment.id);
        busy = true;
        progressBar.setVisibility(View.VISIBLE);

        Ion.with(this).load(Utils.baseUrl+"/del_comment.php")
                .setBodyParameter("code", "YOUR_API_CODE").setBodyParameter("comment_id", ""+comment.id)
                .asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                Log.i("***DELETE RESUL", "RES: " + result);

                // The reload is run whatever the response or error, so the list always reflects
                // the server afterwards.
                pendingOpenId = 0;

                if (visibleComments.size() > 1) {
                    int index = visibleComments.indexOf(comment);
                    // Picks a neighbour to scroll to after the reload: the row above the deleted
                    // one, or the second row if it was first, e.g. deleting index 2 of [A,B,C]
                    // targets B and deleting index 0 targets B too; with one row nothing is
                    // targeted.
                    if (index != 0) index--; else index = 1;
                    Comment pending = visibleComments.get(index);
                    pendingOpenId = pending.id;
                }
                loadComments();
            }
        });
    }

    /**
     * Sends the report request; unlike delete it does not reload, so it clears busy and the
     * spinner itself.
     */
    private void reportComment(final Comment comment) {
        Log.i("***REPORT COMMENT", "ID:"+comment.id);
        busy = true;
        progressBar.setVisibility(View.VISIBLE);

        Ion.with(this).load(Utils.baseUrl+"/rep_comment.php")
                .setBodyParameter("code", "YOUR_API_CODE").setBodyParameter("comment_id", ""+comment.id)
                .asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                Log.i("***DELETE RESUL", "RES: " + result);
                busy = false;
                progressBar.setVisibility(View.GONE);
                if (e != null) {
                    Utils.showConnectionError(CommentsActivity.this);
                    return;
                }

                Toast.makeText(CommentsActivity.this, R.string.str_comments_reported, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds a Comment from one server object; with a null object only type and expanded are set,
     * and a missing key throws JSONException to the caller.
     */
    Comment parseComment(JSONObject jcomm, int type) throws JSONException {

        Comment comment = new Comment();
        comment.type = type;
        comment.expanded = 0;

        if (jcomm != null) {

            // Any state other than 1 turns the row into the deleted-row type 2, overriding the
            // type passed in.
            if (jcomm.getInt("state") != 1) {
                comment.type = 2;
            }

            comment.id = jcomm.getInt("comment_id");
            comment.rootId = jcomm.getInt("root_id");
            comment.parentId = jcomm.getInt("parent_id");
            comment.authorId = jcomm.getInt("author_id");
            comment.author = jcomm.getString("author");
            comment.text = jcomm.getString("comment");

            Calendar sysCal = Calendar.getInstance();
            TimeZone tz = TimeZone.getTimeZone("GMT");
            sysCal.setTimeZone(tz);
            Date sysDate = sysCal.getTime();

            // Age is now in epoch seconds minus comment_date, e.g. 1000600 minus 1000000 gives 600
            // seconds; the GMT zone does not affect getTime, which is zone-independent.
            comment.age = (sysDate.getTime()/1000) - jcomm.getLong("comment_date");
        }

        return comment;
    }

    // Moves the direct replies of parent to insertIndex, each followed by its own replies
    void addReplies(int parent, int dep) {

        // Each match is moved to insertIndex and its own children are placed right after it by
        // recursion. Example for root A with replies [C(parent B), B(parent A)]: B moves to 0 at
        // depth 1, then C moves to 1 at depth 2.
        for (int i=insertIndex; i<replies.size(); i++) {

            Comment exp = replies.get(i);
            if (exp.parentId == parent) {
                exp.depth = dep;
                replies.remove(exp);
                replies.add(insertIndex, exp);
                insertIndex++;
                addReplies(exp.id, dep+1);
            }
        }
    }

    /**
     * Only the uid is passed to ProfileActivity; the user name parameter is not put into the
     * intent.
     */
    void openProfile(int uid, String user) {
        Intent i = new Intent(this, ProfileActivity.class);
        i.putExtra("UID", uid);
        startActivity(i);
        overridePendingTransition(R.anim.anim_in_top, R.anim.anim_out_bottom);
    }

    /**
     * Removes exactly replyCount rows after the root, which matches what expandComment inserted
     * because both count comments whose rootId is the root's id.
     */
    void collapseComment(final Comment root)
    {
        expandedRoot = null;

        int index = visibleComments.indexOf(root);
        adapter.notifyItemChanged(index);

        int count = root.replyCount;
        for (int i=0; i<count; i++) {
            visibleComments.remove(index+1);
        }
        // A single range notify covers all removed rows, followed by a change notify so the root
        // loses its expanded background.
        adapter.notifyItemRangeRemoved(index+1, count);

        root.expanded = 0;
        adapter.notifyItemChanged(index);
    }

    /**
     * Opens one root's thread under it and scrolls to need if given, otherwise to the root itself.
     */
    void expandComment(final Comment root, Comment need) {

        expandedRoot = root;

        int index = visibleComments.indexOf(root);

        root.expanded = 1;
        adapter.notifyItemChanged(index);

        // replies is rebuilt from scratch for each expansion, holding every comment whose rootId
        // equals this root's id.
        replies.clear();
        collectReplies(root);

        // Reordering starts at the front of replies, with direct replies to the root at depth 1.
        insertIndex = 0;
        addReplies(expandedRoot.id, 1);

        // The whole reordered thread is spliced in directly below the root; its size equals
        // root.replyCount, which is the count passed to the notify.
        visibleComments.addAll(index+1, replies);
        adapter.notifyItemRangeInserted(index+1, root.replyCount);

        if (need != null) {
            index = visibleComments.indexOf(need);
        }
        layoutManager.scrollToPositionWithOffset(index, 0);

        pendingOpenId = 0;
        Log.i("***EXPAND", "ID:"+root.id+"   NEED:"+pendingOpenId);
    }


    /**
     * Sends a new comment; the reload in the callback scrolls to the new comment or expands its
     * thread using the id the server returns.
     */
    void postComment(String msg) {
        pendingOpenId = 0;
        expandedRoot = null;

        int root_id = 0;
        int parentId = 0;

        if (replyTarget != null) {
            // A reply always carries its thread's root: replying to top-level comment 5 sends root
            // 5 and parent 5, and replying to comment 9 under root 5 sends root 5 and parent 9; a
            // top-level post sends 0 and 0.
            root_id = replyTarget.rootId != 0? replyTarget.rootId : replyTarget.id;
            parentId = replyTarget.id;
        }
        Log.i("***POST COMMENT", "rootID:"+root_id+"  parentID:"+parentId);

        busy = true;
        progressBar.setVisibility(View.VISIBLE);

        Ion.with(this).load(Utils.baseUrl+"/post_comment.php")
                .setBodyParameter("code", "YOUR_API_CODE").setBodyParameter("text", msg)
                .setBodyParameter("post_id", ""+postId).setBodyParameter("root_id", ""+root_id)
                .setBodyParameter("parent_id", ""+parentId).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                Log.i("***POST RESUL STRING", "STR: " + result);

                try {
                    JSONObject js = new JSONObject(result);
                    // If the response has no comment_id the exception is logged and the reload
                    // still runs without scrolling anywhere.
                    pendingOpenId = js.getInt("comment_id");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                loadComments();
            }
        });
    }


    /**
     * toggleSoftInput flips the keyboard, so it is called only when the requested state differs
     * from keyboardOpen as tracked by watchKeyboard.
     */
    public void toggleKeyboard(boolean show) {
        try {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if (show)
                inputText.requestFocus();
            if (show != keyboardOpen) imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
        catch (Exception e) { e.printStackTrace(); }
    }


    /**
     * Counts every comment in the root's thread at any depth, not just its direct replies, because
     * it matches on rootId.
     */
    int countReplies(Comment comm) {
        int cnt = 0;
        for (int i=0; i<allComments.size(); i++) {
            Comment item = allComments.get(i);
            if (comm.id == item.rootId)
                cnt++;
        }
        return cnt;
    }

    /**
     * Linear search over allComments; returns null when no comment has that id.
     */
    Comment findComment(int id) {
        for (int i=0; i<allComments.size(); i++)
        {
            Comment item = allComments.get(i);
            if (item.id == id)
                return item;
        }
        return null;
    }


    /**
     * Uses the same rootId match as countReplies, so the collected size equals replyCount.
     */
    void collectReplies(Comment comm) {
        for (int i=0; i<allComments.size(); i++) {
            Comment item = allComments.get(i);
            if (comm.id == item.rootId) {
                replies.add(item);
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.anim_in_top, R.anim.anim_out_bottom);
    }


    /**
     * Fetches all comments for postId, rebuilds the lists, then reveals pendingOpenId if set.
     */
    void loadComments() {
        expandedRoot = null;
        progressBar.setVisibility(View.VISIBLE);

        String url = Utils.baseUrl+"/comments.php?post_id="+postId;
        Log.i("***LOAD","URL:"+url);

        Ion.with(this).load(url).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                try {
                    progressBar.setVisibility(View.GONE);

                    JSONArray jcomments = new JSONArray(result);

                    // allComments is cleared only after the response parses as a JSON array, so a
                    // failed response leaves the previous list in place.
                    allComments.clear();

                    for (int i=0; i<jcomments.length(); i++) {

                        JSONObject jcomm = jcomments.getJSONObject(i);
                        allComments.add(parseComment(jcomm, 1));
                    }

                    Log.i("***LOADED COMMENTS", "  LEN:"+allComments.size()+"  NEEDOPEN:"+pendingOpenId);

                    buildVisibleList();
                    adapter.notifyDataSetChanged();

                    // A top-level target is only scrolled to; a reply target has its root expanded
                    // and the list scrolled to the reply.
                    if (pendingOpenId != 0) {
                        Comment need = findComment(pendingOpenId);
                        if (need.rootId == 0) {
                            int index = visibleComments.indexOf(need);
                            layoutManager.scrollToPositionWithOffset(index, 0);
                        } else {
                            Comment root = findComment(need.rootId);
                            expandComment(root, need);
                        }
                        pendingOpenId = 0;
                    }

                    if (visibleComments.size() == 0)
                        noCommentsText.setVisibility(View.VISIBLE);
                    else
                        noCommentsText.setVisibility(View.INVISIBLE);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // busy is cleared whether or not parsing succeeded, which releases the guards set
                // by post and delete.
                busy = false;
            }
        });
    }

    /**
     * Resets to the logged-out state first, then sets userId, avatar and loggedIn only when status
     * is OK and state is 1.
     */
    void checkLogin() {
        userId = 0;
        loggedIn = false;
        myAvatar.setImageResource(R.drawable.noavatar);

        Ion.with(this).load(Utils.baseUrl+"/user.php").asString().setCallback(new FutureCallback<String>() {

            @Override
            public void onCompleted(Exception e, String result) {
                if (e != null) {
                    e.printStackTrace();
                    Utils.showConnectionError(CommentsActivity.this);
                    return;
                }
                Log.i("***checkLogin", "RESULT:"+result);

                try {
                    JSONObject json = new JSONObject(result);
                    // Status OK with any other state is a valid logged-out answer and shows no
                    // error; any other status or a parse failure shows the unknown-error message.
                    if (json.getString("status").equalsIgnoreCase("OK")) {

                        if (json.getInt("state") == 1) {
                            JSONObject juser = json.getJSONObject("user");
                            userId = juser.getInt("user_id");
                            Utils.loadAvatar(myAvatar, userId);
                            loggedIn = true;
                        }
                        // success
                        return;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                Utils.showUnknownError(CommentsActivity.this);
            }
        });
    }

    /**
     * Clears the input and shows a plain hint, or a styled hint naming the reply target and opens
     * the keyboard.
     */
    void updateReplyHint() {
        inputText.setText("");
        if (replyTarget == null) {
            inputText.setHint(R.string.str_reply_placegolder);
        } else {
            // The author name is HTML-escaped before it is embedded in the markup passed to
            // Html.fromHtml.
            Spanned str = Html.fromHtml("<font size='8px' color='#b4b9c2'>"+
                    getString(R.string.str_reply_placegolder_to)+" - </font>" +
                    "<font size='10px' color='#0287D0'>"+TextUtils.htmlEncode(replyTarget.author)+"</font>");
            inputText.setHint(str);

            toggleKeyboard(true);
       }
    }

    /**
     * Detects the keyboard from layout changes, because the platform gives no direct open or close
     * event.
     */
    void watchKeyboard()
    {
        final ViewTreeObserver observer = commentList.getViewTreeObserver();

        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                Rect r = new Rect();

                commentList.getWindowVisibleDisplayFrame(r);

                int screenHeight = commentList.getRootView().getHeight();
                // Hidden height is the root view height minus the visible frame, e.g. 1920 px
                // minus 1100 px is 820 px, which at 3 px per dp is about 273 dp, so the keyboard
                // counts as open.
                int keypadHeight = screenHeight - (r.bottom - r.top);

                // keyboard counts as open when it hides more than 200dp of the window
                float dp = keypadHeight / density;
                boolean open = (dp > 200);

                // Closing the keyboard cancels a pending reply, resetting the target and the hint.
                if (keyboardOpen && !open) {
                    replyTarget = null;
                    updateReplyHint();
                }
                keyboardOpen = open;
            }
        });
    }

    /**
     * Shows only top-level comments and computes each one's thread size for the reply button and
     * for collapse.
     */
    void buildVisibleList() {
        visibleComments.clear();

        for (int i=0; i<allComments.size(); i++) {
            Comment comm = allComments.get(i);
            if (comm.rootId == 0) {
                visibleComments.add(comm);
            }
        }

        for (int i=0; i<visibleComments.size(); i++) {
            Comment comm = visibleComments.get(i);
            comm.replyCount = countReplies(comm);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.comments_activity);

        // Must run before watchKeyboard's listener fires, since it divides by density.
        density = Utils.dpToPx(this, 1);

        // The lists must exist before the adapter is set, because the adapter reads
        // visibleComments for its row count.
        allComments = new ArrayList<Comment>();
        visibleComments = new ArrayList<Comment>();
        replies = new ArrayList<Comment>();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // A missing extra leaves postId at 0, which is still sent in the load URL.
                postId = extras.getInt("postID", 0);
            }
        }

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.mSwipe);
        int toRefresh = (int) Utils.dpToPx(this, 250);
        swipeLayout.setDistanceToTriggerSync(toRefresh);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh during a request is dropped, and the swipe spinner is stopped at once
                // because progressBar shows loading instead.
                if (!busy) {
                    pendingOpenId = 0;
                    loadComments();
                }
                swipeLayout.setRefreshing(false);
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.pbLoading);

        inputLayout = (RelativeLayout) findViewById(R.id.mInput);
        inputText = (EditText) findViewById(R.id.mText);
        myAvatar = (ImageView) findViewById(R.id.img_my_avatar);

        noCommentsText = (TextView) findViewById(R.id.txt_no_comments);
        noCommentsText.setVisibility(View.INVISIBLE);

        loginButton = (Button) findViewById(R.id.cm_btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The login button only hides itself and sets a transition; it starts no activity.
                loginButton.setVisibility(View.GONE);
                overridePendingTransition(R.anim.anim_in_left, R.anim.anim_out_right);
            }
        });

        sendButton = (ImageButton) findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);

        backButton = (ImageButton) findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


        commentList = (RecyclerView) findViewById(R.id.mList);
        layoutManager = new LinearLayoutManager(this);
        commentList.setLayoutManager(layoutManager);

        adapter = new CommentAdapter(this);
        commentList.setAdapter(adapter);

        // updateReplyHint here runs with replyTarget null, so it sets the plain hint without
        // opening the keyboard.
        watchKeyboard();
        updateReplyHint();

        loadComments();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Login is re-checked on every resume, so returning from LoginActivity updates loggedIn
        // and the avatar.
        checkLogin();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_in_top, R.anim.anim_out_bottom);
    }


    @Override
    public void onClick(View view) {
        // Sending while logged out opens LoginActivity instead of posting.
        if (!loggedIn) {
            Intent i = new Intent(this, LoginActivity.class);
            i.putExtra("FG", false);
            startActivity(i);
            return;
        }

        try {
            String str = inputText.getText().toString();
            if (str.length() > 0) {
                Log.i("**send MSG", "TEXT:" + str);
                postComment(str);
                // replyTarget is cleared only after postComment has read it to build root and
                // parent ids.
                replyTarget = null;

                toggleKeyboard(false);

                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached for empty input or when reading the text throws; shows a short-comment toast.
        Toast.makeText(this, "Слишком короткий комментарий", Toast.LENGTH_SHORT).show();
    }
}
