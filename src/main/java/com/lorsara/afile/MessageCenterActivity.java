/*
 * Lists the titles of the kept push messages and opens the tapped one in MessageInfoActivity with
 * its title and text. The list is reloaded in onResume, so a message kept while another screen was
 * on top appears on return.
 */
package com.lorsara.afile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorsara.cloud.R;

import java.util.ArrayList;

/**
 * Lists the push messages received; a tap shows one.
 */
public class MessageCenterActivity extends AppCompatActivity {

    /**
     * Same order as the titles in the adapter, so a row's position picks its message.
     */
    private ArrayList<String[]> messages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_center);
        ListView list = (ListView) findViewById(R.id.message_list);
        // The empty view shows when no message is kept.
        list.setEmptyView(findViewById(R.id.message_empty));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MessageCenterActivity.this, MessageInfoActivity.class);
                intent.putExtra("title", messages.get(position)[0]);
                intent.putExtra("message", messages.get(position)[1]);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on each resume; the adapter is rebuilt from it.
        messages = MessageInfoActivity.loadMessages(this);
        ArrayList<String> titles = new ArrayList<>();
        for (String[] m : messages) titles.add(m[0]);
        ((ListView) findViewById(R.id.message_list)).setAdapter(
                new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }
}
