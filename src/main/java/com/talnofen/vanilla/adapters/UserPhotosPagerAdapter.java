/*
 * Turns a user's photos into pager pages. The constructor sorts a copy by photo order and keeps
 * the usable file names; each page is an ImageView added to the pager and loaded through Picasso.
 * destroyItem and isViewFromObject rely on the page object being that ImageView.
 */
package com.talnofen.vanilla.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.talnofen.vanilla.R;
import com.talnofen.vanilla.models.UserPhoto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One page per photo of a user, in photo_order. Photos without a file name are left out, and with
 * none left there is one page showing no_photo.
 */
public class UserPhotosPagerAdapter extends PagerAdapter {
    private Context context;
    private List<String> photoURLs = new ArrayList<>();

    public UserPhotosPagerAdapter(Context context, List<UserPhoto> userPhotos) {
        this.context = context;
        if (userPhotos != null) {
            // Sorts a copy, so the caller's list keeps its order. Collections.sort is stable, so
            // photos with equal orders keep their given order.
            List<UserPhoto> sorted = new ArrayList<>(userPhotos);
            Collections.sort(sorted, new Comparator<UserPhoto>() {
                @Override
                public int compare(UserPhoto a, UserPhoto b) {
                    return Integer.compare(a.getPhotoOrder(), b.getPhotoOrder());
                }
            });
            for (UserPhoto userPhoto : sorted) {
                String photoURL = userPhoto.getPhotoURL();
                // For example, orders 2 "b", 1 "a" and 3 "null" become the pages a, b.
                if (photoURL != null && !photoURL.equals("") && !photoURL.equals("null")) {
                    photoURLs.add(photoURL);
                }
            }
        }
    }

    @Override
    public int getCount() {
        // An empty list still gives one page, the no_photo one, so the pager is never blank.
        return photoURLs.isEmpty() ? 1 : photoURLs.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (photoURLs.isEmpty()) {
            Picasso.with(context).load(R.drawable.no_photo).fit().centerCrop().into(imageView);
        } else {
            // no_photo shows while the file loads.
            Picasso.with(context).load("http://media.example/app/" + photoURLs.get(position))
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.no_photo)
                    .into(imageView);
        }
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView itself, so a page view matches its object by
        // identity.
        return view == object;
    }
}
