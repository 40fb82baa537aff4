/*
 * Shows one user's comments as a list. loadComments fetches them from the server as a JSON array,
 * and each row shows the post thumbnail, author, text and a relative age. The comments field
 * doubles as the list state: null means a load is in flight and the adapter shows one spinner row,
 * while an array gives one row per element. A load requested before the view exists is deferred
 * through pendingLoad and replayed by onCreateView. The tapped position is kept so that the next
 * load scrolls back to it.
 */
package com.calnovia.meme;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentsFragment extends Fragment {

    RecyclerView recyclerView;
    CommentsAdapter adapter;
    LinearLayoutManager layoutManager;
    JSONArray comments;
    /**
     * Must be set to a nonzero id before loadComments does anything; with 0 it returns at once.
     */
    public int userId;
    /**
     * Raw reply text, kept alongside the parsed array so that the image viewer can be handed the
     * whole list as one string extra.
     */
    String jsonText;
    boolean pendingLoad = false;

    int scrollPosition = 0;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Later calls return the view built the first time, so the adapter and the loaded comments
        // survive the fragment's view being recreated.
        if(recyclerView != null)return recyclerView;
        recyclerView = (RecyclerView) inflater.inflate(R.layout.recyleview_fragment, container, false);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new CommentsAdapter(getContext());
        recyclerView.setAdapter(adapter);

        if(pendingLoad){
            loadComments();
        }

        return recyclerView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void loadComments(){
        if(userId  == 0){
            return;
        }

        if(recyclerView == null){
            pendingLoad = true;
            return;
        }

        // Clearing the array first makes the adapter show the single loading row while the request
        // runs.
        comments = null;
        adapter.notifyDataSetChanged();

        String url = Utils.baseUrl + "/user_comments.php?uid=" + userId;
        //Append APK version
        try {
            // Adds the app's version code as a ver parameter. If the package lookup fails, the
            // request goes out without it.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            url +=  "&ver=" + pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // noCache forces a fresh fetch, so a repeated load sees new comments. The callback gets
        // either a result string or an exception.
        Ion.with(this)
                .load(url).noCache()
                .asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (result != null) {
                    try {
                        // If parsing throws, control falls to the error path below, and jsonText
                        // already holds the unreadable reply.
                        jsonText = result;
                        comments = new JSONArray(result);
                        adapter.notifyDataSetChanged();
                        // Returns to the row last tapped, or to row 0 if none was tapped.
                        recyclerView.scrollToPosition(scrollPosition);
                        return;
                    }catch (Exception ee){
                        ee.printStackTrace();
                    }
                }
                // A failed request or an unreadable reply ends the loading row with an error.
                comments = new JSONArray();
                adapter.notifyDataSetChanged();
                if (e != null) Utils.showConnectionError(recyclerView.getContext());
                else Utils.showUnknownError(recyclerView.getContext());
            }
        });


    }

    public class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private LayoutInflater inflater;
        CommentsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            // Null comments means a load is running, shown as one spinner row. An empty array
            // yields no rows at all.
            if(comments == null){
                return 1;
            }
            return comments.length();
        }

        @Override
        public int getItemViewType(int position) {
            if(comments == null){
                return 1;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 0 is a comment row; any other type gets the spinner row.
            if(viewType == 0){ //Normal View
                View view = inflater.inflate(R.layout.item_comment, parent, false);
                CommentHolder holder = new CommentHolder(view);
                return holder;
            }

            //Others - loading progress
            View view = inflater.inflate(R.layout.item_loading, parent, false);
            LoadingHolder loadingHolder = new LoadingHolder(view);
            return  loadingHolder;

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            if (holder instanceof CommentHolder) {

                CommentHolder h = (CommentHolder) holder;

                try {
                    // A missing or mistyped field throws here. The exception is printed and the
                    // rest of this row is not filled in.
                    JSONObject comment = comments.getJSONObject(position);
                    final int postId = comment.getInt("post_id");
                    String imgUrl = Utils.baseUrl + "/thumb.php?id=" + postId;
                    Ion.with(h.thumbnail).load(imgUrl).tryGet();

                    h.authorText.setText(comment.getString("author"));
                    String text = comment.getString("comment");
                    h.contentText.setText(text);

                    h.dateText.setText(comment.getString("comment_date"));
                    Calendar now = Calendar.getInstance();
                    now.setTimeZone(TimeZone.getTimeZone("GMT"));
                    // Elapsed seconds are the current epoch seconds minus comment_date, so
                    // comment_date is read as epoch seconds. For example, now 1000600 and
                    // comment_date 1000000 give 600 for Utils.timeAgo, and that text replaces the
                    // raw value set just above.
                    long unixTime = now.getTime().getTime() / 1000;
                    unixTime -= comment.getLong("comment_date");
                    h.dateText.setText(Utils.timeAgo(unixTime));

                    h.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Saved so that the reload after returning scrolls back to this row.
                            scrollPosition = position;

                            Intent intent = new Intent(getActivity(), CommentsActivity.class);
                            intent.putExtra("postID", postId);
                            CommentsFragment.this.startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.anim_in_bottom, R.anim.anim_out_top);
                        }
                    });

                    h.thumbnail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            scrollPosition = position;

                            Intent intent = new Intent(getContext(), ImagesActivity.class);
                            // The viewer gets the whole reply and this row's index, not just the
                            // one post.
                            intent.putExtra("TITLE", CommentsFragment.this.getString(R.string.str_title_comments));
                            intent.putExtra("JSON", jsonText);
                            intent.putExtra("POS", position);
                            CommentsFragment.this.startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.anim_in_right, R.anim.anim_out_left);
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            if (holder instanceof LoadingHolder) {
                LoadingHolder loadingHolder = (LoadingHolder) holder;
                loadingHolder.progressBar.setIndeterminate(true);
            }
        }

        public class LoadingHolder extends RecyclerView.ViewHolder {
            public ProgressBar progressBar;

            LoadingHolder(View itemView) {
                super(itemView);
                progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar1);
            }
        }

        public class CommentHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            View itemView;
            ImageView thumbnail;
            TextView authorText;
            TextView dateText;
            TextView contentText;

            CommentHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                thumbnail = (ImageView) itemView.findViewById(R.id.img_item);
                authorText = (TextView)itemView.findViewById(R.id.txt_comment_tittle);
                dateText = (TextView)itemView.findViewById(R.id.txt_comment_date);
                contentText = (TextView)itemView.findViewById(R.id.txt_comment_content);
            }

            @Override
            public void onClick(View v) {

                Log.i("***CLICK", "POS:");
            }
        }
    }
}
