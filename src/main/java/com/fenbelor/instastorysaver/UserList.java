/*
 * onCreate starts an AsyncTask that fetches the story list off the main thread, with an
 * indeterminate progress dialog shown meanwhile. InstaProcess.getStories sends the session held in
 * InstaProcess, so a login or a saved session must already be set before this screen opens. On
 * success the list of maps is kept in the stories field, and the adapter shows their usernames in
 * the same order. A row's position therefore indexes straight into stories when it is pressed. Any
 * failure, including a refused session, comes back as null and ends in a login_problem toast with
 * the list left empty.
 */
package com.fenbelor.instastorysaver;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the story images of the accounts that the user follows, one row each labelled with the
 * account's username. A press opens that image in ImageActivity.
 */
public class UserList extends AppCompatActivity {

    ListView listStories;
    private ProgressDialog progress;
    List<HashMap<String, String>> stories;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);
        listStories = (ListView) findViewById(R.id.list);
        listStories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(UserList.this, ImageActivity.class);
                // A click can only come after onPostExecute has set the adapter, and by then
                // stories is non-null. Row n of the adapter is element n of stories because
                // usernames was built from stories in order.
                i.putExtra("url", stories.get(position).get("url"));
                i.putExtra("username", stories.get(position).get("username"));
                startActivity(i);
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
            }
        });
        new Stories().execute();
    }

    /* Stories AsyncTask*/
    private class Stories extends AsyncTask<String, String, List<HashMap<String, String>>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = new ProgressDialog(UserList.this);
            progress.setMessage(getString(R.string.loading));
            progress.setIndeterminate(true);
            progress.show();
        }

        @Override
        protected List<HashMap<String, String>> doInBackground(String... args) {
            try {
                return InstaProcess.getStories();
            } catch (Exception e) {
                e.printStackTrace();
                // null is the only failure signal that onPostExecute checks; the exception itself
                // is just printed.
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<HashMap<String, String>> result) {
            progress.dismiss();
            if (result == null) {
                Helper.showToast(UserList.this, getString(R.string.login_problem), Toast.LENGTH_LONG);
                return;
            }
            // Stories is assigned before the adapter exists, so no row can be pressed while it is
            // still null.
            stories = result;
            List<String> usernames = new ArrayList<>();
            for (HashMap<String, String> story : stories) {
                usernames.add(story.get("username"));
            }
            listStories.setAdapter(new ArrayAdapter<>(UserList.this, android.R.layout.simple_list_item_1, usernames));
        }
    }
}
