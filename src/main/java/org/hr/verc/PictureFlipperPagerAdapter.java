/*
 * Feeds a ViewPager one inflated page per SideBySideModel, each showing a before and an after
 * image with its damage flag. Pages are built on demand in instantiateItem, added to the container
 * and returned as their own key, so isViewFromObject compares identity and destroyItem removes
 * that same view. getCount reads the current size of the list held by reference.
 */
package org.hr.verc;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.hr.damageid.R;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.hr.model.SideBySideModel;

/**
 * One page per position: the before photo beside the after photo, each with a red flag when that
 * photo has damage. A side without a photo (no URL) stays empty.
 */
public class PictureFlipperPagerAdapter extends PagerAdapter {
    /**
     * Stored as passed in; the page count follows this list.
     */
    private final List<SideBySideModel> sideBySideModels;

    public PictureFlipperPagerAdapter(List<SideBySideModel> sideBySideModels) {
        this.sideBySideModels = sideBySideModels;
    }

    @Override
    public int getCount() {
        return sideBySideModels.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The page view itself is the key returned by instantiateItem.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = LayoutInflater.from(container.getContext())
                .inflate(R.layout.item_side_by_side, container, false);
        SideBySideModel model = sideBySideModels.get(position);

        bindSide(page.findViewById(R.id.beforeImageView), page.findViewById(R.id.beforeDamageImageView),
                model.beforeImage, model.beforeDamage);
        bindSide(page.findViewById(R.id.afterImageView), page.findViewById(R.id.afterDamageImageView),
                model.afterImage, model.afterDamage);

        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object is the page view returned by instantiateItem, so the cast always holds.
        container.removeView((View) object);
    }

    private void bindSide(ImageView imageView, ImageView damageImageView, String imageUrl, boolean damage) {
        // A null URL only clears the view.
        Picasso.with(imageView.getContext()).load(imageUrl).into(imageView);
        // GONE also frees the flag's space in the layout.
        damageImageView.setVisibility(damage ? View.VISIBLE : View.GONE);
    }
}
