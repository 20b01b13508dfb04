/*
 * Binds a list of GrmItem entries to rows that show a name and a user or group icon. Clicks on the
 * icon, name or delete button go to one InnerItemOnclickListener. Each clickable child carries its
 * row position as a tag, so the listener can tell which entry was hit. The list is held by
 * reference, so changes made elsewhere appear after notifyDataSetChanged.
 */
package com.dravitro.grmwebapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class UserGrpAdapter extends BaseAdapter implements View.OnClickListener {

    private ArrayList<GrmItem> mList;
    private Context mContext;

    //将上下文 和 数据 传递进适配器
    public UserGrpAdapter(ArrayList<GrmItem> mList, Context mContext) {
        this.mList = mList;
        this.mContext = mContext;
    }


    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // A row's id is just its position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // Inflates a row only when no recycled view is offered, and caches its children in a
        // ViewHolder stored as the row's tag.
        if (convertView == null) {
            //下面是将view赋值给convertView
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.usrgrp_item, null);

            holder.usrGrpImg = (ImageView)convertView.findViewById(R.id.imageUsrGrp);
            holder.usrGrpName = (TextView)convertView.findViewById(R.id.txtUsrGrp);
            holder.deleteUsrGrp = (Button)convertView.findViewById(R.id.btnDelete);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.usrGrpImg.setOnClickListener(this);
        holder.usrGrpName.setOnClickListener(this);
        holder.deleteUsrGrp.setOnClickListener(this);
        //给控件设置tag
        holder.usrGrpImg.setTag(position);
        holder.usrGrpName.setTag(position);
        holder.deleteUsrGrp.setTag(position);

        GrmItem grmItem = mList.get(position);
        holder.usrGrpName.setText(grmItem.dispName);

        if (grmItem.isDev)
        {
            holder.usrGrpImg.setImageResource(R.drawable.user);
        }
        else
        {
            holder.usrGrpImg.setImageResource(R.drawable.group);
        }

        return convertView;
    }

    public void AddItem()
    {

    }

    //删除事件
    public void deletItem(int position) {
        // Removes from the shared list directly; ManageActivity deletes through grmManage instead.
        mList.remove(position);
        notifyDataSetChanged();
    }

    /**
     * 设置按钮点击的监听对象
     */
    public void setOnInnerItemOnClickListener(InnerItemOnclickListener listener) {
        // Must be set before any row is clicked, since onClick calls mListener without a check.
        this.mListener = listener;
    }

    private InnerItemOnclickListener mListener;

    interface InnerItemOnclickListener {

        void itemClick(View v);

    }

    @Override
    public void onClick(View v) {

        // One listener receives all three views and tells them apart by view id.
        mListener.itemClick(v);

    }

    //ViewHolder静态内部类，优化适配器
    public static final class ViewHolder {
        ImageView usrGrpImg;
        TextView usrGrpName;
        Button deleteUsrGrp;
    }

}
