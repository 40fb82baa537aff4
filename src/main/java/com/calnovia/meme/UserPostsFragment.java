/*
 * Shows a two-column grid of thumbnails for a user's posts: the posts they created, or the ones
 * they liked when mode is 1. loadPosts requests the list from the server as a JSON array. While
 * posts is null the adapter shows a single spinner row, and the grid switches from one column to
 * two when the reply arrives. A load requested before the view exists is deferred through
 * pendingLoad and replayed in onCreateView. Tapping a thumbnail opens the image viewer with the
 * whole raw reply and the tapped index.
 */
package com.calnovia.meme;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserPostsFragment extends Fragment {

    RecyclerView recyclerView;
    ImagesAdapter adapter;
    GridLayoutManager layoutManager;
    JSONArray posts;
    String jsonText;
    /**
     * Must be nonzero for loadPosts to send a request.
     */
    public int userId;
    public int mode = 0; //0- posted, 1 - liked
    boolean pendingLoad = false;

    /**
     * Set on tap and passed to scrollToPosition() after the next load.
     */
    int scrollPosition = 0;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Later calls return the view built the first time, keeping the adapter and the loaded
        // posts.
        if(recyclerView != null)return recyclerView;
        recyclerView = (RecyclerView) inflater.inflate(R.layout.recyleview_fragment, container, false);
        layoutManager = new GridLayoutManager(getContext(), 1);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ImagesAdapter(getContext());
        recyclerView.setAdapter(adapter);

        if(pendingLoad){
            loadPosts();
        }

        return recyclerView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void loadPosts(){
        if(userId  == 0){
            return;
        }

        if(recyclerView == null){ //Fragment don't exist yet
            pendingLoad = true;
            return;
        }

        posts = null;
        // One column while loading, so the single spinner row spans the full width.
        layoutManager.setSpanCount(1);
        adapter.notifyDataSetChanged();

        // For example, mode 1 with user 42 asks user_liked.php?uid=42, while any other mode asks
        // user_created.php.
        String url = mode == 1 ? Utils.baseUrl + "/user_liked.php?uid=" + userId : Utils.baseUrl + "/user_created.php?uid=" + userId;
        //Append APK version
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // Adds the version code as ver; if the package lookup fails, the URL goes out without
            // it.
            url +=  "&ver=" + pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Ion.with(this)
                .load(url).noCache()
                .asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                if (result != null) {
                    try {
                        jsonText = result;
                        posts = new JSONArray(result);
                        // Two columns once results exist, so the thumbnails lay out in pairs.
                        layoutManager.setSpanCount(2);
                        adapter.notifyDataSetChanged();

                        recyclerView.scrollToPosition(scrollPosition);
                        return;


                    }catch (Exception ee){
                        ee.printStackTrace();
                    }
                }
                // A failed request or an unreadable reply ends the loading row with an error.
                posts = new JSONArray();
                // A failed load also switches to two columns, with an empty list that shows no
                // rows.
                layoutManager.setSpanCount(2);
                adapter.notifyDataSetChanged();
                if (e != null) Utils.showConnectionError(recyclerView.getContext());
                else Utils.showUnknownError(recyclerView.getContext());
            }
        });


    }

    public class ImagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private LayoutInflater inflater;
        ImagesAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            // Null posts means a load is running, shown as one spinner row. An empty array shows
            // nothing.
            if(posts == null){
                return 1;
            }
            return posts.length();
        }

        @Override
        public int getItemViewType(int position) {
            if(posts == null){
                return 1;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 0 is a thumbnail cell; any other type gets the spinner row.
            if(viewType == 0){
                View view = inflater.inflate(R.layout.item_img, parent, false);
                ImageHolder holder = new ImageHolder(view);
                return holder;
            }

            View view = inflater.inflate(R.layout.item_loading, parent, false);
            LoadingHolder loadingHolder = new LoadingHolder(view);
            return  loadingHolder;

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof ImageHolder){
                ImageHolder h = (ImageHolder) holder;
                try {
                    JSONObject post = posts.getJSONObject(position);
                    String imgUrl = Utils.baseUrl + "/thumb.php?id=" + post.getInt("post_id");
                    Ion.with(h.thumbnail).load(imgUrl).tryGet();
                }catch (Exception e){
                    e.printStackTrace();
                }

                // The listener is set even when the JSON lookup above failed, so every cell opens
                // the viewer at its own index.
                h.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        scrollPosition = position;
                        Intent intent = new Intent(getContext(), ImagesActivity.class);
                        // The title follows mode: the liked title for 1, the memes title
                        // otherwise.
                        intent.putExtra("TITLE",(mode == 1 ? UserPostsFragment.this.getString(R.string.str_title_liked) : UserPostsFragment.this.getString( R.string.str_title_memes)) );
                        intent.putExtra("JSON", jsonText);
                        intent.putExtra("POS", position);
                        UserPostsFragment.this.startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.anim_in_right, R.anim.anim_out_left);
                    }
                });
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

        public class ImageHolder extends RecyclerView.ViewHolder {
            View itemView;
            ImageView thumbnail;
            ImageHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                thumbnail = (ImageView)itemView.findViewById(R.id.itemIMG);
            }
        }
    }
}
