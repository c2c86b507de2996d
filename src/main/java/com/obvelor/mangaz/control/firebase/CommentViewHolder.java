/*
 * Caches the three views of one comment row (avatar, author name and comment text) so a
 * RecyclerView adapter can fill a recycled row without searching its layout again.
 */
package com.obvelor.mangaz.control.firebase;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obvelor.mangaz.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class CommentViewHolder extends RecyclerView.ViewHolder {

        public CircleImageView messengerImage;
        public TextView commentTv;
        public TextView messengerTv;

        /**
         * The ids are looked up once per inflated row, and any id missing from the passed layout
         * leaves that field null.
         */
        public CommentViewHolder(View v) {
            super(v);
            commentTv = v.findViewById(R.id.messageTextView);
            messengerTv = v.findViewById(R.id.messengerTextView);
            messengerImage = v.findViewById(R.id.messengerImageView);
        }
    }
