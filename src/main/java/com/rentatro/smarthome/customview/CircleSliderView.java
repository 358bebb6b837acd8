/*
 * Draws a circular dial for setting a device's target temperature or humidity: a 240-degree track
 * from lower left over the top to lower right, a coloured arc and white knob at the set value, the
 * room reading or an offline notice in the centre, and three scale labels. setTemp or setHumidity
 * load the range, set value and status, and derive the degrees per step and the label texts;
 * onDraw renders only from those fields. When rotation is enabled, dragging the knob turns changes
 * of finger angle (calcAngle) into a clamped rotateAngle (IncreaseAngle) that rounds to a whole
 * value, and the release reports it to the listeners.
 */
package com.rentatro.smarthome.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.rentatro.smarthome.config.DeviceConfig;

/**
 * 智能设备滑动温控View
 * 在此类中，除非特殊说明，温度指的是设置的温度，而不是室温
 *
 */
public class CircleSliderView extends View {
    private Paint dialPaint;            //表盘画笔
    private Paint circlePaint;
    private Paint arcPaint;             //弧线画笔
    private Paint dotPaint;             //描点画笔
    private Paint dotBgPaint;           //白点的背景
    private Paint tempCornerPaint;      //温度符号
    private Paint tempFlagPaint;        //度数
    private Paint offlinePaint;         //离线画笔
    private Paint tempScalePaint;       //温度刻度画笔
    private Paint tempPaint;            //室温
    private Paint titlePaint;           //室内温度， 湿度
    /**
     * Finger angle from the previous touch event, in calcAngle's degrees; each move adds only the
     * difference from it.
     */
    private float currentAngle;
    /**
     * Kept between 0 and 240 by IncreaseAngle, and temperature is derived from it while dragging.
     */
    private float rotateAngle;          //已经旋转的角度
    /**
     * Degrees of track per unit of value for the default 15 to 30 range, 240 / 15 = 16; setTemp
     * and setHumidity recompute it as 240 / (max - min) / angleRate.
     */
    private float angleOne = 240f / (30 - 15) / 1;     //用于刚开始定位白点位置
    private float distance;             //字体上下居中
    private float[] tempScaleDegree = new float[3];     //三个刻度
    private int width;
    private int height;
    private int circleRadius;           //最外面圆的半径
    private int dialRadius;             //表盘的半径
    private int arcRadius;
    private int scaleDistance;          //刻度距离表盘的距离
    private int scaleLineDistance;      //刻线距离表盘的距离
    private int scaleLineWidth;         //刻线长度
    /**
     * Knob centre in view coordinates, refreshed on each draw while canRotate holds; onTouchEvent
     * only starts a drag within 14dp of it.
     */
    private int touchCX;                //点击白点的x坐标
    private int touchCY;                //y
    private int temperature = 15;       //温度
    private int minTemp = 15;
    private int maxTemp = 30;
    /**
     * 1 shows the room reading, 0 shows the offline text, and -1, kept until setTemp or
     * setHumidity runs, shows neither and hides the scale labels.
     */
    private int connectStatus = -1;     //连接状态
    /**
     * Divides angleOne when setTemp or setHumidity next runs; IncreaseAngle and the touch release
     * multiply angleOne by it again.
     */
    private int angleRate = 1;          //圆的弧度
    private boolean isDown;             //是否按下
    private boolean isMove;             //是否移动
    private boolean canRotate = false;  //是否能够移动
    private boolean isModeEdit = false;
    public boolean hightLight = true;
    private String[] tempScale = new String[3];         //三个刻度的值
    private int offsetHeight = dp2px(0);
    private int arcWidth = dp2px(6);
    private String roomTemp = "0";
    String deviceType = DeviceConfig.Device_Type.AIR_COND.getValue();
    private String title = "室温";
    private String mark = "℃";
    private String offline = "设备已离线";

    private PaintFlagsDrawFilter paintFlagsDrawFilter;
    private RectF arcRecF;              //圆周边矩形
    private OnTempChangeListener onTempChangeListener;
    private OnClickListener onClickListener;

    public CircleSliderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public CircleSliderView(Context context) {
        this(context, null);
    }

    public CircleSliderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        dialPaint = new Paint();
        dialPaint.setAntiAlias(true);
        dialPaint.setStrokeWidth(dp2px(6));
        dialPaint.setStyle(Paint.Style.STROKE);
        dialPaint.setStrokeCap(Paint.Cap.ROUND);

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setColor(Color.WHITE);

        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setStrokeWidth(dp2px(6));
        arcPaint.setStyle(Paint.Style.STROKE);

        dotPaint = new Paint();
        dotPaint.setAntiAlias(true);
        dotPaint.setStyle(Paint.Style.FILL);

        dotBgPaint = new Paint();
        dotBgPaint.setAntiAlias(true);
        dotBgPaint.setStyle(Paint.Style.FILL);

        titlePaint = new Paint();
        titlePaint.setAntiAlias(true);
        titlePaint.setTextSize(sp2px(14));
        titlePaint.setStyle(Paint.Style.FILL);

        tempFlagPaint = new Paint();
        tempFlagPaint.setAntiAlias(true);
        tempFlagPaint.setTextSize(sp2px(12));
        tempFlagPaint.setStyle(Paint.Style.FILL);

        tempCornerPaint = new Paint();
        tempCornerPaint.setAntiAlias(true);
        tempCornerPaint.setTextSize(sp2px(30));
        tempCornerPaint.setStyle(Paint.Style.FILL);

        tempPaint = new Paint();
        tempPaint.setAntiAlias(true);
        tempPaint.setTextSize(sp2px(76));
        tempPaint.setStyle(Paint.Style.FILL);

        offlinePaint = new Paint();
        offlinePaint.setAntiAlias(true);
        offlinePaint.setTextSize(sp2px(15));
        offlinePaint.setStyle(Paint.Style.FILL);

        tempScalePaint = new Paint();
        tempScalePaint.setAntiAlias(true);
        tempScalePaint.setColor(Color.parseColor("#999999"));
        tempScalePaint.setTextSize(sp2px(10));
        tempScalePaint.setTextAlign(Paint.Align.CENTER);

        // Baseline offset that centres the scale labels on a y coordinate: ascent is negative, so
        // with ascent -10 and descent 3 it is 13 / 2 - 3 = 3.5px below that y.
        Paint.FontMetrics fm = tempScalePaint.getFontMetrics();
        distance = fm.descent - fm.ascent;
        distance = distance / 2 - fm.descent;

        scaleDistance = dp2px(15);
        scaleLineDistance = dp2px(2);
        scaleLineWidth = dp2px(6);

        scaleLinePaint = new Paint();
        scaleLinePaint.setAntiAlias(true);
        scaleLinePaint.setColor(Color.parseColor("#F2EEEE"));
        setPaintColor();
    }

    private Paint scaleLinePaint;        //刻度画笔

    /**
     * Resets each paint to its idle colour; drawArc and drawTemp overwrite the dial, value and
     * title colours at draw time from device type and highlight.
     */
    protected void setPaintColor() {
        tempPaint.setColor(Color.parseColor("#F5F5F5"));
        dialPaint.setColor(Color.parseColor("#3678F7"));
        tempCornerPaint.setColor(Color.parseColor("#F5F5F5"));
        arcPaint.setColor(Color.parseColor("#F5F5F5"));  //刻度背景
        tempFlagPaint.setColor(Color.parseColor("#999999"));
        dotPaint.setColor(Color.WHITE);                  //刻度圆点颜色
        dotBgPaint.setColor(Color.parseColor("#F5F5F5"));           //浅灰色圆
        titlePaint.setColor(Color.parseColor("#F5F5F5"));    //不可点文字颜色
        offlinePaint.setColor(Color.parseColor("#666666"));

        if (canRotate) {
            //可点击时的刻度背景颜色
            arcPaint.setColor(Color.parseColor("#F5F5F5"));
            dotPaint.setColor(Color.WHITE);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        this.width = width;
        this.height = height;
        this.circleRadius = width / 2;
        this.dialRadius = width / 2 - dp2px(10);
        this.arcRadius = circleRadius - dp2px(10);
        this.arcRecF = new RectF(-arcRadius, -arcRadius, arcRadius, arcRadius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawArc(canvas);
        drawTemp(canvas);
        drawScale(canvas);
    }

    private void drawArc(Canvas canvas) {
        canvas.save();
        canvas.translate(getWidth() / 2, getHeight() / 2 + offsetHeight);
        // After this rotation canvas angle 0 is the lower-left start of the track, and a
        // 240-degree sweep ends at 390, that is 30 degrees, at the lower right.
        canvas.rotate(150);
        // The white disc spans the whole view width and sits behind everything else.
        canvas.drawCircle(0, 0, circleRadius, circlePaint);

        // Both calls use the same paint, so together they trace the full 360-degree ring as
        // background.
        canvas.drawArc(arcRecF, 0, 240, false, arcPaint);
        canvas.drawArc(arcRecF, 240, 120, false, arcPaint);

        if (canRotate) {
            // The percentage is truncated before scaling: min 15, max 30, temperature 20 gives 5 *
            // 100 / 15 = 33, then 33 * 2.4 = 79.2, drawn as a 79-degree arc.
            int value = (int) ((temperature - minTemp) * 100 / (maxTemp - minTemp) * 2.4);
            // The filled arc colour depends on the device type: floor heating, air conditioning,
            // or any other type.
            if (DeviceConfig.Device_Type.FLOOR_HEAT.getValue().equals(deviceType)) {
                dialPaint.setColor(Color.parseColor("#FFB231"));
            } else if (DeviceConfig.Device_Type.AIR_COND.getValue().equals(deviceType)) {
                dialPaint.setColor(Color.parseColor("#3678F7"));
            } else {
                dialPaint.setColor(Color.parseColor("#73C373"));
            }
            canvas.drawArc(arcRecF, 0, value, false, dialPaint);

            // doty is the x and dotx the y of the knob in the rotated frame, as passed to
            // drawCircle below.
            double radians = Math.PI * value / 180;
            int doty = (int) (arcRadius * Math.cos(radians));
            int dotx = (int) (arcRadius * Math.sin(radians));
            // The same point in view coordinates, adding back the 150-degree rotation and the
            // centre offset, for hit-testing touches.
            double itemAngle = Math.PI * (value + 150) / 180;
            float touchx = getWidth() / 2 + arcRadius * (float) Math.cos(itemAngle);
            float touchy = getHeight() / 2 + offsetHeight + arcRadius * (float) Math.sin(itemAngle);
            touchCX = (int) touchx;
            touchCY = (int) touchy;
            canvas.drawCircle(doty, dotx, dp2px(9), dotBgPaint);
            canvas.drawCircle(doty, dotx, dp2px(8), dotPaint);
            //旋转角度 矩形中心点的X坐标path宽度的一半-文字宽度的一半 纵坐标值-文字大小的一半-其他
            float dis = tempFlagPaint.measureText(temperature + mark);
            // Rotating about the knob by value + 90 makes the total rotation value + 240, so local
            // up points outward along the knob's radius; the label sits 17dp beyond the knob,
            // centred on it.
            canvas.rotate(value + 90, doty, dotx);
            canvas.drawText(temperature + mark, doty - dis / 2, dotx - dp2px(17), tempFlagPaint);
        }
        canvas.restore();
        canvas.save();

    }

    private void drawTemp(Canvas canvas) {

        canvas.save();
        canvas.translate(getWidth() / 2, getHeight() / 2 + offsetHeight);
        // Centre text is drawn only when online and not in edit mode; highlight picks dark text,
        // otherwise the light idle colours.
        if (connectStatus == 1 && !isModeEdit) {
            if (hightLight) {
                tempPaint.setColor(Color.parseColor("#333333"));
                tempCornerPaint.setColor(Color.parseColor("#333333"));
                titlePaint.setColor(Color.parseColor("#999999"));
            } else {
                tempPaint.setColor(Color.parseColor("#F5F5F5"));
                tempCornerPaint.setColor(Color.parseColor("#F5F5F5"));
                titlePaint.setColor(Color.parseColor("#F5F5F5"));
            }
            float disTemp = tempPaint.measureText("" + roomTemp);
            // Half of ascent plus descent is negative, so using its negation as the baseline
            // centres the large digits on the dial centre.
            float distance = (tempPaint.ascent() + tempPaint.descent()) / 2;
            canvas.drawText(String.valueOf(roomTemp), -disTemp / 2 - dp2px(5), -distance, tempPaint);
            canvas.drawText(mark, disTemp / 2, -distance - dp2px(2), tempCornerPaint);
            // distanceTitle is negative, so subtracting it moves the title below the digits by
            // about its own height plus 20dp.
            float distanceTitle = titlePaint.ascent() + titlePaint.descent() - dp2px(20);
            float disTitle = titlePaint.measureText(title);
            canvas.drawText(title, -disTitle / 2 - dp2px(5), -distance - distanceTitle, titlePaint);

        } else if (connectStatus == 0 && !isModeEdit) {
            float disTemp = offlinePaint.measureText(offline);
            float distance = (offlinePaint.ascent() + offlinePaint.descent()) / 2;
            // Offline status replaces the reading with a centred notice; for any other status
            // nothing is drawn here.
            canvas.drawText(offline, -disTemp / 2, distance / 2 + dp2px(2), offlinePaint);
        }
        canvas.restore();
    }

    private void drawScale(Canvas canvas) {
        // Needs a known status, a non-empty range, and labels computed by setTemp's range branch
        // or setHumidity.
        if (connectStatus != -1 && maxTemp > minTemp && tempScale[0] != null) {
            canvas.save();
            canvas.translate(getWidth() / 2, getHeight() / 2 + offsetHeight);
            //三个刻度
            canvas.drawText(tempScale[0], -arcRadius + arcWidth + scaleDistance, distance, tempScalePaint);
            canvas.drawText(tempScale[1], 0, -arcRadius + arcWidth + distance + scaleDistance, tempScalePaint);
            canvas.drawText(tempScale[2], arcRadius - arcWidth - scaleDistance, distance, tempScalePaint);
            //三个短线
            canvas.drawLine(-arcRadius + arcWidth + scaleLineDistance, 0, -arcRadius + arcWidth + scaleLineDistance + scaleLineWidth, 0, scaleLinePaint);
            canvas.drawLine(0, -arcRadius + arcWidth + scaleLineDistance, 0, -arcRadius + arcWidth + scaleLineDistance + scaleLineWidth, scaleLinePaint);
            canvas.drawLine(arcRadius - arcWidth - scaleLineDistance, 0, arcRadius - arcWidth - scaleLineDistance - scaleLineWidth, 0, scaleLinePaint);
            canvas.restore();
            canvas.save();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is hit-tested against a 28dp square around the knob; later events of
        // the gesture are handled wherever the finger is.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float eventX = event.getX();
            float eventY = event.getY();
            int right = touchCX + dp2px(14);
            int left = touchCX - dp2px(14);
            int bottom = touchCY + dp2px(14);
            int top = touchCY - dp2px(14);
            if (eventX > right || eventX < left || eventY > bottom || eventY < top) {
                return super.onTouchEvent(event);
            }
        }

        // Without rotation every event goes to the default handling, so no drag or click callbacks
        // fire.
        if (!canRotate) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isDown = true;
                // Only records the start angle; the value changes on the first move.
                currentAngle = calcAngle(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                isMove = true;
                float angle = calcAngle(event.getX(), event.getY());
                float angleDiff = angle - currentAngle;
                // Crossing 0/360 is unwrapped: moving from 350 to 10 gives -340, plus 360 = 20;
                // differences within 240 either way are kept.
                if (angleDiff < -240f) {
                    angleDiff += 360f;
                } else if (angleDiff > 240f) {
                    angleDiff -= 360f;
                }
                // IncreaseAngle updates temperature before the redraw, so the arc and label follow
                // the finger in whole steps.
                IncreaseAngle(angleDiff);
                currentAngle = angle;
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (isDown) {
                    if (isMove) {
                        //最后一次移动达到的移动的挡位
                        rotateAngle = (float) (temperature - minTemp) * angleRate * angleOne;
                        invalidate();
                        if (onTempChangeListener != null) {
                            onTempChangeListener.change(temperature);
                        }
                        isMove = false;
                    } else {
                        if (onClickListener != null) {
                            onClickListener.onClick(temperature);
                        }
                    }
                    isDown = false;
                }
                break;
        }
        return true;
    }

    /**
     * Returns the angle of a point about the view centre in degrees, clockwise from the right
     * because screen y grows downward: right 0, below 90, left 180, above 270. A point straight
     * above or at the centre gives -90 instead of 270, which the move wrap absorbs.
     */
    private float calcAngle(float x, float y) {
        x = x - width / 2;
        y = y - height / 2;
        double radian;
        if (x != 0) {
            // The absolute ratio gives a reference angle of 0 to 90 degrees, which the sign
            // branches then place in the right quadrant.
            float tan = Math.abs(y / x);
            if (x > 0) {
                if (y >= 0) {
                    radian = Math.atan(tan);
                } else {
                    radian = (2 * Math.PI) - Math.atan(tan);
                }
            } else {
                if (y >= 0) {
                    radian = Math.PI - Math.atan(tan);
                } else {
                    radian = Math.PI + Math.atan(tan);
                }
            }
        } else {
            if (y > 0) {
                radian = Math.PI / 2;
            } else {
                radian = -Math.PI / 2;
            }
        }
        return (float) (180 * radian / Math.PI);
    }

    /**
     * Adds a drag delta, clamps to the 240-degree track and rounds to the nearest step: with 16
     * degrees per step and min 15, an angle of 40 gives 40 / 16 + 0.5 = 3, so temperature 18.
     */
    private void IncreaseAngle(float angle) {
        rotateAngle += angle;
        if (rotateAngle < 0) {
            rotateAngle = 0;
        } else if (rotateAngle > 240f) {
            rotateAngle = 240f;
        }
        int intRotateAngle = (int) (rotateAngle / angleOne / angleRate + 0.5);
        temperature = intRotateAngle + minTemp;
    }

    /**
     * 根据参数设置弧度
     *
     * @param arc
     */
    public void setAngleRate(int arc) {
        // Takes effect only when setTemp or setHumidity next recomputes angleOne.
        this.angleRate = arc;
    }

    /**
     * 设定自定义View的界面初始状态
     *
     * @param setTemp       智能设备设置的温度
     * @param min           最小温度
     * @param max           最大温度
     * @param roomTemp      智能设备的室温 而非设置的温度
     * @param connectStatus 设备是离线or在线
     */

    public void setTemp(String deviceType, int min, int max, int setTemp, int roomTemp, int connectStatus, Boolean
            hightLight) {
        // All three zero selects humidity captions without changing the range, value or scale
        // labels; the false set here is replaced by the hightLight argument below.
        if (min == 0 && max == 0 && setTemp == 0) {  //显示湿度部件
            title = "湿度";
            mark = "%";
            this.hightLight = false;
            if (canRotate) {
                arcPaint.setColor(Color.parseColor("#353535"));
            }
        } else {
            title = "室温";
            mark = "℃";
            this.roomTemp = String.valueOf(roomTemp);
            minTemp = min;
            maxTemp = max;

            // Only the lower bound is clamped, and rotateAngle below uses setTemp itself, not the
            // clamped value.
            if (setTemp < min) {
                this.temperature = min;
            } else {
                this.temperature = setTemp;
            }

            // Example min 15, max 30, angleRate 1: 16 degrees per step, labels round(30 / 16 =
            // 1.875) = 2 giving 17, middle 15 + round(7.5) = 23, right 30 - 2 = 28.
            float angleAll = 240f / (max - min);
            angleOne = angleAll / angleRate;
            rotateAngle = (float) (setTemp - min) * angleRate * angleOne;       //开机初始值
            tempScale[1] = "" + (minTemp + Math.round((float) (maxTemp - minTemp) / 2));
            tempScale[0] = "" + (minTemp + Math.round(30 / angleOne));
            tempScale[2] = "" + (maxTemp - Math.round(30 / angleOne));
        }
        this.connectStatus = connectStatus;
        // Both branches end here, so the room value is set in humidity mode too; hightLight is
        // unboxed, so a null argument throws NullPointerException.
        this.roomTemp = String.valueOf(roomTemp);
        this.deviceType = deviceType;
        this.hightLight = hightLight;
        invalidate();
    }

    /**
     * 设定湿度的
     *
     * @param setTemp  智能设备设置的温度
     * @param min      最小温度
     * @param max      最大温度
     * @param connect  设备是离线or在线
     * @param isEdit   模式是否是编辑
     * @param roomTemp 室温
     */
    public void setHumidity(String deviceType, int min, int max, int setTemp, int roomTemp, int connect, boolean
            isEdit, Boolean hightLight) {
        // Same range derivation as setTemp with % appended: min 30, max 90 gives 4 degrees per
        // step, labels 38%, 60% and 82%. isEdit true hides the centre text in drawTemp.
        title = "湿度";
        mark = "%";
        this.roomTemp = String.valueOf(roomTemp);
        minTemp = min;
        maxTemp = max;

        if (setTemp < min) {
            this.temperature = min;
        } else {
            this.temperature = setTemp;
        }

        float angleAll = 240f / (max - min);
        angleOne = angleAll / angleRate;
        rotateAngle = (float) (setTemp - min) * angleRate * angleOne;       //开机初始值
        tempScale[1] = minTemp + Math.round((float) (maxTemp - minTemp) / 2) + "%";
        tempScale[0] = minTemp + Math.round(30 / angleOne) + "%";
        tempScale[2] = maxTemp - Math.round(30 / angleOne) + "%";
        this.connectStatus = connect;
        this.isModeEdit = isEdit;
        this.deviceType = deviceType;
        this.hightLight = hightLight;
        invalidate();
    }

    /**
     * 设置View是否可以旋转
     *
     * @param canRotate
     */
    public void setCanRotate(boolean canRotate) {
        // Switches both the knob and coloured arc drawing and the touch handling, then resets the
        // paint colours.
        this.canRotate = canRotate;
        setPaintColor();
        invalidate();
    }

    public boolean getCanRotate() {
        return canRotate;
    }

    /**
     * 设置自定义View旋转的监听器
     *
     * @param onTempChangeListener
     */
    public void setOnTempChangeListener(OnTempChangeListener onTempChangeListener) {
        this.onTempChangeListener = onTempChangeListener;
    }

    public boolean checkTempChangeListener() {
        return onTempChangeListener != null;
    }

    /**
     * 设置自定义View点击的监听器
     *
     * @param onClickListener
     */
    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * The float result is truncated toward zero by the int cast.
     */
    public int dp2px(float dpVal) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpVal, getResources()
                .getDisplayMetrics());
    }

    private int sp2px(float spVal) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spVal, getResources()
                .getDisplayMetrics());
    }

    /**
     * 滑动温控监听器
     */
    public interface OnTempChangeListener {
        //参数1 设置的温度的度数
        void change(int temperature);
    }

    public interface OnClickListener {
        //参数1 设置的温度的度数
        void onClick(int temperature);
    }
}
