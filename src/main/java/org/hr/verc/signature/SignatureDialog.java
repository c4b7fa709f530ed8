/*
 * Inflates dialog_signature, puts a SignaturePadView into its signature_pad frame and wires the
 * Clear and OK buttons. Touches build one Path in the pad. OK renders that path onto a white
 * bitmap the size of the pad, compresses it to PNG, Base64-encodes it on one line and passes the
 * string to the activity's Callback before dismissing. Clear only resets the path.
 */
package org.hr.verc.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.hr.damageid.R;

import java.io.ByteArrayOutputStream;

/**
 * Collects the customer's signature on a pad. OK hands it to the hosting activity (which must
 * implement Callback) as a Base64 PNG.
 */
public class SignatureDialog extends DialogFragment {

    public interface Callback {
        void onSignatureAcknowledged(String signature);
    }

    public static SignatureDialog newInstance() {
        return new SignatureDialog();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_signature, container, false);

        // The pad is created in code rather than in the layout and fills the frame completely.
        final SignaturePadView pad = new SignaturePadView(requireContext());
        ((FrameLayout) view.findViewById(R.id.signature_pad)).addView(pad,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        view.findViewById(R.id.signature_clear).setOnClickListener(v -> pad.clear());
        view.findViewById(R.id.signature_ok).setOnClickListener(v -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // toBitmap needs the pad to be laid out: createBitmap throws when its width or height
            // is 0. PNG is lossless, so the quality value 100 has no effect.
            pad.toBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            // NO_WRAP keeps the whole encoding on one line, so it can go into a JSON string field
            // as is.
            String signature = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
            ((Callback) getActivity()).onSignatureAcknowledged(signature);
            dismiss();
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // As wide as the screen, so there is room to sign.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Draws the strokes of the finger as one path, black on white.
     */
    private static class SignaturePadView extends View {
        private final Path path = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        SignaturePadView(Context context) {
            super(context);
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // 3 dp converted to pixels through the screen density, e.g. density 2.0 gives a 6 px
            // line, so the stroke looks equally thick on every screen.
            paint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
            setBackgroundColor(Color.WHITE);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // ACTION_DOWN starts a new subpath with moveTo, so separate strokes stay unconnected
            // while sharing one Path; returning false for other actions leaves those events
            // unhandled.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    path.moveTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    path.lineTo(event.getX(), event.getY());
                    break;
                default:
                    return false;
            }
            // Redraws after every added point so the line follows the finger.
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(path, paint);
        }

        void clear() {
            path.reset();
            invalidate();
        }

        Bitmap toBitmap() {
            // The view background is not drawn into this bitmap, so drawColor paints the white
            // that the PNG otherwise would lack.
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);
            return bitmap;
        }
    }
}
