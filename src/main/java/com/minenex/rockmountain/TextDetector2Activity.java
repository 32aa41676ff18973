/*
 * Gets a photo either from a camera app or from the gallery picker, as the launching intent's
 * use_camera extra chooses. It turns the photo upright from its EXIF orientation, scales it so its
 * longer side is 1280 pixels, and hands it to the TextDetector2View in the layout. initInstance
 * starts one of the two requests at once, and onActivityResult receives the answer and passes the
 * bitmap through rotateBitmap and getResizedBitmap before process. The camera branch reads
 * mCameraFileName, which cameraIntent sets before it starts the camera. When the view reports a
 * chosen line, its text and the received text_id go back to the caller as an OK result.
 */
package com.minenex.rockmountain;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TextDetector2Activity extends AppCompatActivity {
    private TextDetector2View m_game;
    /**
     * Read from the launching intent and sent back unchanged with the result; it stays 0 when that
     * extra is absent.
     */
    private int m_text_id = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this screen is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_textdetector2);

        initInstance();
    }

    private void initInstance() {
        Intent intent = getIntent();
        // When the extra is absent, the camera is used.
        boolean use_camera = intent.getBooleanExtra("use_camera", true);
        m_text_id = intent.getIntExtra("text_id", 0);

        m_game = findViewById(R.id.game);
        m_game.setGameListener(new TextDetector2View.GameListener() {
            @Override
            public void onEndGame(String text) {
                Intent intent = new Intent();
                intent.putExtra("text", text);
                intent.putExtra("text_id", m_text_id);
                // The result has to be set before finish for the caller to receive the text.
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is set here, so the caller gets RESULT_CANCELED.
                finish();
            }
        });

        if(use_camera)
            cameraIntent();
        else {
            // The picker answers with a content Uri for one row of the media store's image table,
            // which onActivityResult resolves to a file path.
            Intent pickImageIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(pickImageIntent, PICK_IMAGE_REQUEST);
        }
    }

    /**
     * The path the camera is told to write to; the camera branch of onActivityResult decodes the
     * photo from here.
     */
    String mCameraFileName;
    final static int TAKE_PHOTO_REQUEST = 1;
    final static int PICK_IMAGE_REQUEST = 2;
    private void cameraIntent()
    {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

        Date date = new Date();
        // The pattern keeps only minutes and seconds; at 7 minutes 42 seconds past the hour the
        // file becomes /sdcard/-07-42.jpg.
        DateFormat df = new SimpleDateFormat("-mm-ss");

        String newPicFile = df.format(date) +".jpg";
        String outPath = "/sdcard/" + newPicFile;

        File outFile = new File(outPath);
        mCameraFileName = outFile.toString();
        Uri outuri = Uri.fromFile(outFile);
        // With EXTRA_OUTPUT the camera writes the full image to this file, so the camera branch
        // reads the file and ignores the returned intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outuri);
        startActivityForResult(intent, TAKE_PHOTO_REQUEST);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Stays null when the EXIF header can't be read, and orientation then keeps its default of
        // 1, meaning no rotation.
        ExifInterface exif = null;
        if (requestCode == TAKE_PHOTO_REQUEST) {
            if (resultCode == RESULT_OK) {
                // create a File object for the output file
                File file = new File(mCameraFileName);
                // No photo written there leaves the screen as a cancel does.
                if( !file.exists() )
                    return;
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap pic = BitmapFactory.decodeFile(mCameraFileName, options);

                try {
                    File pictureFile = new File(mCameraFileName);
                    exif = new ExifInterface(pictureFile.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                int orientation = 1;

                if (exif != null) {
                    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                }
                // EXIF orientation codes 6, 3 and 8 call for clockwise turns of 90, 180 and 270
                // degrees; 1 and every other code pass through unrotated.
                switch (orientation) {
                    case 6:
                        pic = rotateBitmap(pic, 90); break;
                    case 3:
                        pic = rotateBitmap(pic, 180); break;
                    case 8:
                        pic = rotateBitmap(pic, 270); break;
                }

                // Resizing after the rotation makes the limit apply to the upright picture's
                // longer side.
                pic = getResizedBitmap(pic, 1280);

                m_game.process(pic);
            }
        }
        else if (requestCode == PICK_IMAGE_REQUEST) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getData() != null) {
                    Uri imageUri = data.getData();
                    String[] FILE = {MediaStore.Images.Media.DATA};
                    String mImagePath;


                    // Asks only for the DATA column, which holds the image's file path, and reads
                    // it from the first row.
                    Cursor imageCursor = getContentResolver().query(imageUri, FILE, null, null, null);
                    imageCursor.moveToFirst();

                    int columnIndex = imageCursor.getColumnIndex(FILE[0]);
                    mImagePath = columnIndex < 0 ? null : imageCursor.getString(columnIndex);
                    imageCursor.close();

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap pic = BitmapFactory.decodeFile(mImagePath, options);
                    // A path that is missing or can't be read gives no picture, and the screen
                    // stays as a cancel leaves it.
                    if (pic == null)
                        return;

                    try {
                        File pictureFile = new File(mImagePath);
                        exif = new ExifInterface(pictureFile.getAbsolutePath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    int orientation = 1;

                    if (exif != null) {
                        orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                    }
                    switch (orientation) {
                        case 6:
                            pic = rotateBitmap(pic, 90); break;
                        case 3:
                            pic = rotateBitmap(pic, 180); break;
                        case 8:
                            pic = rotateBitmap(pic, 270); break;
                    }

                    pic = getResizedBitmap(pic, 1280);

                    m_game.process(pic);
                }
            }
        }
    }
    /**
     * Rotates clockwise by the given degrees into a new filtered bitmap; at 90 or 270 the size
     * swaps, so 4000x3000 becomes 3000x4000.
     */
    public static Bitmap rotateBitmap(Bitmap pic, int rotation) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(pic, 0, 0, pic.getWidth(), pic.getHeight(), matrix, true);
    }

    /**
     * Builds a file name from a Uri: for content Uris it takes the last segment of the row's DATA
     * path, for file Uris the Uri's own last segment, and for any other scheme that segment
     * prefixed with unknown_; an empty content query keeps unknown.
     */
    private static String getFileNameByUri(Context context, Uri uri) {
        String filename = "unknown";
        if (uri.getScheme().toString().compareTo("content") == 0) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

                Uri filePathUri = Uri.parse(cursor.getString(column_index));
                if(filePathUri==null)
                    filename = "xxx.png";
                else
                    filename = filePathUri.getLastPathSegment().toString();
            }
        } else if (uri.getScheme().compareTo("file") == 0) {
            filename = uri.getLastPathSegment().toString();
        } else {
            filename = "unknown_" + uri.getLastPathSegment();
        }
        return filename;
    }

    /**
     * Fits the longer side to bitmapWidth and keeps the aspect ratio: 4000x3000 gives ratio 1.33
     * and 1280x960, 3000x4000 gives 960x1280, and a square falls to the portrait branch as
     * 1280x1280.
     */
    private Bitmap getResizedBitmap(Bitmap image, int bitmapWidth) {
        float ratio = (float) image.getWidth() / image.getHeight();
        int width = bitmapWidth;
        int height = bitmapWidth;
        if (ratio > 1) {
            // landscape
            height = (int) (width / ratio);
        } else {
            // portrait
            width = (int) (height * ratio);
        }
        image = Bitmap.createScaledBitmap(image, width, height, true);
        return image;
    }
}
