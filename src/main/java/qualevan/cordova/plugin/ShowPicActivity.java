/*
 * Shows the captured pictures one per swipeable page, each with a row of tabs for choosing which
 * option labels that picture. onCreate builds the option list from the JSON string read through
 * SPUtils, and takes the picture paths and their chosen keys from the launching intent. The pager
 * adapter, the tab listeners and the delete button all work on the same paths and selectedKey
 * lists, so the two lists have to keep the same length and order. Each deletion puts both lists
 * back into the result intent under result code 201, and deleting the last picture closes the
 * screen.
 */
package qualevan.cordova.plugin;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;

public class ShowPicActivity extends FragmentActivity {

    private RelativeLayout btn_back;
    private RelativeLayout btn_delete;
    private ViewPager vp;

    /**
     * Parallel to selectedKey: index i in both lists refers to the same picture and pager page.
     */
    private ArrayList<String> paths;
    private ArrayList<String> selectedKey;
    private int screenW;
    private MyPagerAdapter myPagerAdapter;
    private int index;
    private Toast toast;
    /**
     * Result intent; its extras are replaced after every deletion so the caller receives the
     * trimmed lists.
     */
    private Intent data;
    private JSONArray jsonArray;


    /**
     * Options in the order jsonObject.keys() yields them; tab i on every page stands for entry i.
     */
    private List<OptionsObject> list = new ArrayList<>();
    private String optionsList;
    private OptionsObject temp;
    private String fav;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(findR("activity_showpage","layout"));
        initView();
        optionsList = SPUtils.get(this,"optionsList","optionsList");
        fav = SPUtils.get(this,"fav","fav");
        Intent intent = getIntent();
        paths = intent.getStringArrayListExtra("paths");
        selectedKey = intent.getStringArrayListExtra("selectedKey");
        screenW = getResources().getDisplayMetrics().widthPixels;
        // If the string does not parse, the exception is caught and list stays empty, so pages
        // show no tabs.
        try {
            JSONObject jsonObject = new JSONObject(optionsList);
            Iterator<String> it = jsonObject.keys();
            while(it.hasNext()){
                temp = new OptionsObject();
                String key = it.next();
                temp.key = key;
                temp.value = jsonObject.getString(key);
                list.add(temp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        data = new Intent();
        data.putStringArrayListExtra("paths",paths);
        data.putStringArrayListExtra("selectedKey",selectedKey);
        // Setting the result here means a plain back press still returns code 201 with the
        // starting lists.
        setResult(201,data);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page on screen is the picture to delete; its index is also its index in both
                // lists.
                int pos = vp.getCurrentItem();
                File file = new File(paths.get(pos));
                if (file.exists()) {
                    file.getAbsoluteFile().delete();
                    System.gc();
                    DeleteImage(paths.get(pos));
                }
                // Both lists lose the same index, so they stay aligned even when the file was
                // already gone.
                paths.remove(pos);
                selectedKey.remove(pos);
                data.putStringArrayListExtra("paths",paths);
                data.putStringArrayListExtra("selectedKey",selectedKey);
                setResult(201,data);
                // getCount reads paths.size(), so zero here means the last picture was just
                // deleted.
                if (myPagerAdapter.getCount() == 0) {
                    finish();
                } else {
                    myPagerAdapter.notifyDataSetChanged();
                    // Clamps past the end. Example: three pictures, viewing index 2, delete: the
                    // count becomes 2 and the pager moves to index 1.
                    if (pos > myPagerAdapter.getCount() - 1) {
                        pos = myPagerAdapter.getCount() - 1;
                    }
                    vp.setCurrentItem(pos);
                }
            }
        });
        myPagerAdapter = new MyPagerAdapter();
        vp.setAdapter(myPagerAdapter);
        // Opens on the most recent picture, the last in the list.
        vp.setCurrentItem(paths.size() - 1);
    }

    private void initView() {
        btn_back = findViewById(findR("btn_back","id"));
        btn_delete = findViewById(findR("btn_delete","id"));
        vp = findViewById(findR("vp","id"));
    }

    public class MyPagerAdapter extends PagerAdapter {
        /**
         * How many following getItemPosition calls still answer POSITION_NONE.
         */
        private int mChildCount = 0;

        @Override
        public int getCount() {
            return paths.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void notifyDataSetChanged() {
            // Loading the counter with the page count makes the pager drop and rebuild every live
            // page. Each page's tab listener holds a fixed position, which becomes stale once a
            // picture ahead of it is removed.
            mChildCount = getCount();
            super.notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            // 数据变动后强制重建页面
            if (mChildCount > 0) {
                mChildCount--;
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view = View.inflate(ShowPicActivity.this, findR("signpics_item_pager","layout"), null);
            PhotoView item_imge= view.findViewById(findR("item_imge","id"));
            TabLayout tab_rg = view.findViewById(findR("tab_rg","id"));

            Glide.with(ShowPicActivity.this).load(paths.get(position)).dontAnimate().into(item_imge);
            // getSelectIndex falls back to 0, so a key not found among the options preselects the
            // first tab.
            int selectIndex = getSelectIndex(selectedKey.get(position));
            for (int i = 0; i < list.size(); i++) {
                tab_rg.addTab(tab_rg.newTab().setText(list.get(i).value),i == selectIndex);
            }
            // Attached after the tabs are added, so the initial preselection does not write to
            // selectedKey.
            tab_rg.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Stores the chosen option's key at this page's picture index.
                    selectedKey.set(position,list.get(tab.getPosition()).key);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

    }

    /**
     * Looks up the picture's MediaStore row by its file path and deletes it by content URI. When
     * no row matches, it deletes the file directly instead.
     */
    private void DeleteImage(String imgPath) {
        ContentResolver resolver = getContentResolver();
        Cursor cursor = MediaStore.Images.Media.query(resolver, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}
                , MediaStore.Images.Media.DATA + "=?"
                , new String[]{imgPath}, null);
        if (  cursor.moveToFirst()) {
            long id = cursor.getLong(0);
            Uri contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,id
                    );
            getContentResolver().delete(contentUri,null, null);
        } else {
            File file = new File(imgPath);
            file.delete();
        }
        cursor.close();
    }

    /**
     * The last matching index wins; with no match the result stays 0.
     */
    private int getSelectIndex(String selectKey) {
        int result = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).key.equals(selectKey)) {
                result = i;
            }
        }
        return result;
    }

    /**
     * Resolves a resource by name and type in the application's package at runtime; getIdentifier
     * returns 0 when no such resource exists.
     */
    private int findR(String id,String classify){
        return getApplication().getResources().getIdentifier(id, classify, getApplication().getPackageName());
    }
}
