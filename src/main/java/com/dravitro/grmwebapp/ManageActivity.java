/*
 * Lists every saved device and group through UserGrpAdapter and lets the user delete entries or
 * open the add and edit screens. The adapter is given grmManage.grmItems itself, so each change
 * made through grmManage is followed by notifyDataSetChanged and grmManage.save. Request codes
 * carry the intent: 0 means add a new entry, and position + 1 means edit the entry at that
 * position. onActivityResult applies the returned item only when the result is RESULT_FIRST_USER.
 */
package com.dravitro.grmwebapp;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

public class ManageActivity extends AppCompatActivity implements UserGrpAdapter.InnerItemOnclickListener {

    //用户和和组列表控件
    private ListView mListView;
    private UserGrpAdapter mAdapter;
    private GrmManage grmManage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_manage);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        initView();
    }

    //初始化用户列表
    private void initView()
    {
        //获取列表控件
        mListView = (ListView) findViewById(R.id.idUsrGrplistView);
        //初始化控制器
        grmManage = ((GrmWebApplication)getApplication()).grmManage;

        mAdapter = new UserGrpAdapter(grmManage.grmItems, this);
        mAdapter.setOnInnerItemOnClickListener(this);
        mListView.setAdapter(mAdapter);
    }

    /**
     * 内部列表按钮的点击事件
     */
    @Override
    public void itemClick(View v) {

        int position;
        // The adapter writes the row position into each clickable child's tag on every bind, so
        // this is the row the user touched.
        position = (Integer)v.getTag();

        switch (v.getId()) {
            case R.id.btnDelete:
                Log.e("内部item--3-->", position + "");
                // The removal is saved at once; the adapter sees it because it holds the same
                // list.
                grmManage.removeItem(position);
                mAdapter.notifyDataSetChanged();
                grmManage.save();
                break;
            // Any other clickable view in the row (icon or name) opens the editor that matches the
            // entry's kind.
            default:

                GrmItem grmItem = grmManage.getItem(position);
                if (grmItem.isDev) {
                    Intent intent = new Intent(ManageActivity.this, AddUserActivity.class);
                    // The editor gets a new GrmItem built from the selected one, so changes arrive
                    // only through the result. The +1 keeps code 0 free for adds: position 2 sends
                    // 3, and onActivityResult writes to index 3 - 1 = 2.
                    intent.putExtra("GrmItem", new GrmItem(grmItem));
                    startActivityForResult(intent, position + 1);
                } else {
                    Intent intent = new Intent(ManageActivity.this, AddGroupActivity.class);
                    intent.putExtra("GrmItem", new GrmItem(grmItem));
                    startActivityForResult(intent, position + 1);
                }
                break;
        }

    }

    //返回上一页面
    public void BtnReturnOnclick(View view)
    {
        finish();
    }

    //跳转到添加用户页面
    public void BtnAddGRMOnclick(View view)
    {
        Intent intent = new Intent(ManageActivity.this, AddUserActivity.class);

        // New device entries start with isDev and showToolbar true and hv set to "V"; new groups
        // below use "H".
        GrmItem grmItem = new GrmItem();
        grmItem.isDev = true;
        grmItem.showToolbar = true;
        grmItem.hv = "V";
        intent.putExtra("GrmItem", grmItem);
        startActivityForResult(intent, 0);
    }

    //从组管理页面跳转到添加组页面
    public void BtnAddGrpOnclick(View view)
    {
        Intent intent = new Intent(ManageActivity.this, AddGroupActivity.class);
        GrmItem grmItem = new GrmItem();
        grmItem.isDev = false;
        grmItem.showToolbar = true;
        grmItem.hv = "H";
        intent.putExtra("GrmItem", grmItem);
        startActivityForResult(intent, 0);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_CANCELED)
            return;

        // RESULT_FIRST_USER is the only code that changes or saves anything; other non-cancel
        // codes are ignored.
        if (resultCode == RESULT_FIRST_USER) {
            GrmItem grmItem = (GrmItem) data.getSerializableExtra("GrmItem");
            if (requestCode == 0) {
                grmManage.addItem(grmItem);
                mAdapter.notifyDataSetChanged();
            } else if (requestCode > 0) {
                grmManage.setItem(requestCode - 1, grmItem);
                mAdapter.notifyDataSetChanged();
            }
            grmManage.save();
        }
    }

}
