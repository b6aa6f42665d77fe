/*
 * Provides a full-screen drawing pad that paints finger strokes as black lines into a white bitmap
 * the size of the image view, tracking a bounding box of the points and a count of move events. On
 * confirm it asks the user to redraw when the signature is short; otherwise it saves on a
 * background thread. Saving writes a JPEG into the public Pictures directory and crops it to the
 * box plus a margin. It then halves the image while the file is 100 KB or more and re-encodes it
 * at falling quality until it fits a limit chosen by the compress extra. The result goes back as a
 * base64 data URI through mHandler with code 205.
 */
package signature.cordova.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SingnatureActivity extends Activity {

  private Bitmap baseBitmap;
  private Canvas canvas;
  private Paint paint;
  private ImageView iv_canvas, iv_clear, iv_confirm, iv_back;
  private TextView tv_tip;

  private int screenWidth, screenHeight;
  /**
   * A value of 1 sets a 15 KB ceiling in saveBitmap, 2 sets 10 KB, and anything else sets 5 KB; it
   * defaults to 1 when the extra is absent.
   */
  private int compress;

  /**
   * Counts ACTION_MOVE events since the last clear; confirm treats fewer than 20 as too short a
   * signature.
   */
  private int count;// 点总数
  private String base64Str;
  /**
   * 上下左右四个点
   */
  private float rectTop = 0, rectLeft = 0, rectRight = 0, rectBottom = 0;
  /**
   * Confirm does nothing until at least one move has been drawn; clearing and delivering the
   * result both reset it.
   */
  private boolean isMove = false;

  /**
   * Runs on the main thread and carries the base64 string from the saving thread back to the
   * caller with result code 205; after a failed save it carries none.
   */
  private Handler mHandler = new Handler() {
    @Override public void handleMessage(Message msg) {
      super.handleMessage(msg);
      if (msg.what == 10) {
        base64Str = (String) msg.obj;
        isMove = false;
        Intent intent = new Intent();
        intent.putExtra("base64Str", base64Str);
        SingnatureActivity.this.setResult(205, intent);
        SingnatureActivity.this.finish();
      }
    }
  };

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(findR("activity_signature", "layout"));
    compress = getIntent().getIntExtra("compress", 1);
    paint = new Paint();
    paint.setStrokeWidth(10);
    paint.setColor(Color.BLACK);
    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    DisplayMetrics dm = new DisplayMetrics();
    wm.getDefaultDisplay().getMetrics(dm);
    // The screen size caps the right and bottom edges of the crop rectangle in getDesRectBitmap.
    screenHeight = dm.heightPixels;
    screenWidth = dm.widthPixels;
    iv_canvas = findViewById(findR("iv_canvas", "id"));
    iv_back = findViewById(findR("iv_back", "id"));
    iv_confirm = findViewById(findR("iv_confirm", "id"));
    iv_clear = findViewById(findR("iv_clear", "id"));
    tv_tip = findViewById(findR("tv_tip", "id"));
    iv_canvas.setOnTouchListener(touch);
    iv_back.setOnClickListener(click);
    iv_clear.setOnClickListener(click);
    iv_confirm.setOnClickListener(click);
  }

  /**
   * Resolves a resource id by name and type in the application package at runtime; getIdentifier
   * returns 0 when the name is not found.
   */
  private int findR(String id, String classify) {
    return getApplication().getResources()
        .getIdentifier(id, classify, getApplication().getPackageName());
  }

  private float startX, startY, stopX, stopY;
  private View.OnTouchListener touch = new View.OnTouchListener() {
    @Override public boolean onTouch(View view, MotionEvent motionEvent) {
      switch (motionEvent.getAction()) {
        case MotionEvent.ACTION_DOWN:
          // Created on first touch, when the view already has its laid-out size, so touch
          // coordinates map one to one onto bitmap pixels.
          if (baseBitmap == null) {
            baseBitmap = Bitmap.createBitmap(iv_canvas.getWidth(),
                iv_canvas.getHeight(), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(baseBitmap);
            canvas.drawColor(Color.WHITE);
          }
          // 获取开始时候的x、y坐标
          startX = motionEvent.getX();
          startY = motionEvent.getY();
          // An all-zero box means nothing has been drawn since the last clear, so the first touch
          // seeds all four edges at the touch point.
          if (rectBottom == 0 && rectLeft == 0 && rectRight == 0
              && rectTop == 0) {
            rectLeft = startX;
            rectRight = startX;
            rectTop = startY;
            rectBottom = startY;
            tv_tip.setVisibility(View.GONE);

          }
          break;
        case MotionEvent.ACTION_MOVE:
          // 获取终点的X、Y坐标
          stopX = motionEvent.getX();
          stopY = motionEvent.getY();
          isMove = true;
          count++;

          // Widens the box to include the move point. For example, with left at 100, a move at
          // x=80 makes left 80.
          rectLeft = stopX > rectLeft ? rectLeft : stopX;
          rectRight = stopX > rectRight ? stopX : rectRight;
          rectTop = stopY > rectTop ? rectTop : stopY;
          rectBottom = stopY > rectBottom ? stopY : rectBottom;

          // Draws from the previous point to the current one, then makes the current point the new
          // start so consecutive moves join into one stroke.
          canvas.drawLine(startX, startY, stopX, stopY, paint);
          startX = motionEvent.getX();
          startY = motionEvent.getY();
          // 直接在这个imageview上显示画好的位图
          iv_canvas.setImageBitmap(baseBitmap);
          break;

        case MotionEvent.ACTION_UP:
          break;
      }
      return true;
    }
  };

  private View.OnClickListener click = new View.OnClickListener() {
    @Override public void onClick(View view) {
      int id = view.getId();
      // Each click resolves the ids by name again and compares them to the clicked view's id.
      if (id == findR("iv_confirm", "id")) {
        if (isMove) {

          // Below 20 moves the dialog offers to clear; otherwise it asks to confirm and save. Both
          // negative buttons only dismiss the dialog.
          if (count < 20) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SingnatureActivity.this);
            builder.setTitle("提示")
                .setMessage("签名不符合规范，是否清除重签")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                  @Override public void onClick(DialogInterface dialogInterface,
                      int i) {
                    resumeCanvas();
                  }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                  @Override public void onClick(DialogInterface dialogInterface,
                      int i) {
                  }
                });
            builder.create().show();
          } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(SingnatureActivity.this);
            builder.setTitle("提示").setMessage("确定使用此签名吗")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                  @Override public void onClick(DialogInterface dialogInterface,
                      int i) {
                    saveBitmap();
                  }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                  @Override public void onClick(DialogInterface dialogInterface,
                      int i) {
                  }
                });
            builder.create().show();
          }
        }
      } else if (id == findR("iv_clear", "id")) {
        resumeCanvas();
      } else if (id == findR("iv_back", "id")) {
        // Finishes with 100 and no intent; the plugin treats any code other than 205 as "no
        // signature".
        SingnatureActivity.this.setResult(100);
        SingnatureActivity.this.finish();
      }
    }
  };

  /**
   * 保存
   */
  protected void saveBitmap() {
    new Thread(new Runnable() {
      @Override public void run() {
        try {
          // The timestamped file is overwritten at each stage and deleted at the end of a
          // successful run.
          File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), System.currentTimeMillis() + ".jpg");//将要保存图片的路径
          FileOutputStream stream = new FileOutputStream(file);
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          //第一次压缩，压缩出来的内容存储在stream中
          baseBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
          stream.write(baos.toByteArray());
          stream.close();
          FileInputStream inputStream = new FileInputStream(file);
          Bitmap croppedBitmap = getDesRectBitmap((int) rectLeft, (int) rectTop, (int) rectRight, (int) rectBottom,
              inputStream);
          inputStream.close();
          FileOutputStream croppedStream = new FileOutputStream(file);
          croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, croppedStream);
          croppedStream.close();
          baseBitmap = croppedBitmap;
          // Each pass decodes with inSampleSize 2, halving both sides (400x200 becomes 200x100),
          // and rewrites the file until it is under 100 KB. The bounds-only decode returns no
          // bitmap.
          while (file.length() / 1024 >= 100) {
            //如果文件不小于100KB，循环缩小
            BitmapFactory.Options newOpts = new BitmapFactory.Options();
            // 开始读入图片，此时把options.inJustDecodeBounds 设回true了
            newOpts.inJustDecodeBounds = true;
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), newOpts);
            newOpts.inJustDecodeBounds = false;
            newOpts.inSampleSize = 2;// 设置缩放比例
            // 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
            bitmap = BitmapFactory.decodeFile(file.getPath(), newOpts);
            FileOutputStream halvedStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, halvedStream);
            halvedStream.close();
            baseBitmap = bitmap;
          }
          baos.reset();
          int options = 80;
          // Starts from the quality-100 encoding, so the loop below runs only if that exceeds the
          // limit.
          baseBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
          int imgLimit = 15;
          if (compress == 1) {
            imgLimit = 15;
          } else if (compress == 2) {
            imgLimit = 10;
          } else {
            imgLimit = 5;
          }
          // Integer KB, so with a limit of 15 the loop continues from 16384 bytes up. Quality
          // steps through 80, 70 … 10, then 8, 6, 4, 2, and the loop stops after the pass at 2
          // even if the data is still over the limit.
          while (baos.toByteArray().length / 1024 > imgLimit) {
            baos.reset();// 重置baos即清空baos
            baseBitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
            if (options > 10) {
              options -= 10;// 每次都减少10
            } else if (options > 2) {
              options -= 2;// 每次都减2
            } else {
              break;
            }
          }
          FileOutputStream fileOutputStream = new FileOutputStream(file);
          fileOutputStream.write(baos.toByteArray());
          fileOutputStream.close();
          byte[] byteArray = baos.toByteArray();
          // Base64.DEFAULT inserts line breaks into the encoded text after the data-URI prefix.
          String base64 = "data:image/jpg;base64," + Base64.encodeToString(byteArray, Base64.DEFAULT);
          if(file.exists()){
            file.delete();
          }
          Message message = new Message();
          message.obj = base64;
          message.what = 10;
          mHandler.sendMessage(message);

        } catch (Exception e) {
          e.printStackTrace();
          // obj stays null here, so the handler returns 205 with a null extra and the plugin
          // reports an error.
          mHandler.sendEmptyMessage(10);
        }
      }
    }).start();
  }

  /**
   * 获取画的区域 再根据区域去截图
   * 四周各扩大20
   */
  private Bitmap getDesRectBitmap(int rectLeft, int rectTop, int rectRight, int rectBottom, InputStream inputStream) {

    // Expands the box by 20 pixels on each side, clamped to 0 and the screen size. For example,
    // left 10 and right 300 on a 1080-wide screen give 0 and 320.
    int desRectLeft = rectLeft > 20 ? (rectLeft - 20) : 0;
    int desRectTop = rectTop > 20 ? (rectTop - 20) : 0;
    int desRectRight = (rectRight + 20) > screenWidth ? screenWidth : (rectRight + 20);
    int desRectBottom = (rectBottom + 20) > screenHeight ? screenHeight : (rectBottom + 20);

    BitmapRegionDecoder bitmapRegionDecoder = null;
    Bitmap bitmap = null;

    try {
      bitmapRegionDecoder = BitmapRegionDecoder.newInstance(inputStream, true);
      // On IOException this returns null; the caller's compress on it then throws, and its catch
      // sends the empty message.
      bitmap = bitmapRegionDecoder.decodeRegion(
          new Rect(desRectLeft, desRectTop, desRectRight, desRectBottom), null);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return bitmap;
  }

  protected void resumeCanvas() {
    // Before the first touch no bitmap exists, so nothing happens. Otherwise a fresh white bitmap
    // and zeroed tracking make the next touch reseed the box and restart the count.
    if (baseBitmap != null) {
      baseBitmap = Bitmap.createBitmap(iv_canvas.getWidth(),
          iv_canvas.getHeight(), Bitmap.Config.ARGB_8888);
      canvas = new Canvas(baseBitmap);
      canvas.drawColor(Color.WHITE);
      iv_canvas.setImageBitmap(baseBitmap);
      rectTop = 0;
      rectLeft = 0;
      rectRight = 0;
      rectBottom = 0;
      isMove = false;
      count = 0;
      tv_tip.setVisibility(View.VISIBLE);
    }
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // Drops a pending save message so it is not handled after the activity is destroyed.
    mHandler.removeCallbacksAndMessages(null);
  }
}
