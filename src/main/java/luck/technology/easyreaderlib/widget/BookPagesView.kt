/*
 * Draws a translucent overlay with a tappable band along the top and another along the bottom, and
 * turns a release in the top band into PageChanger.prev and a release in the bottom band into
 * next. While the band edges topY and bottomY are negative, onDraw sets them to defOffset from
 * each side, so setDefOffset must come before the first draw. onTouchEvent sets the selection
 * flags, and onDraw reads them to hide a selected band's fill and icons and draw its edge opaque.
 */
package luck.technology.easyreaderlib.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.SoundEffectConstants
import android.view.View
import android.view.accessibility.AccessibilityEvent

import luck.technology.easyreaderlib.R

class BookPagesView : View{
    /**
     * Receives the page turns, which are called only from ACTION_UP after the finger lifts inside
     * a band.
     */
    interface PageChanger{
        fun prev()
        fun next()
    }
    private var pageChanger: PageChanger? = null
    private lateinit var upPic1: Drawable
    private lateinit var downPic1: Drawable
    private lateinit var upPic2: Drawable
    private lateinit var downPic2: Drawable
    private var defOffset: Int = 0
    /**
     * Bottom edge of the top band in pixels. A negative value means unset, and 0 hides the top
     * band in both drawing and touch handling.
     */
    private var topY :Float = -1f
    private var bottomY :Float = -1f
    private val paint1 = Paint()//background
    private val paint2 = Paint()
    private val textPaint = Paint()
    private val textPaintBg = Paint()
    /**
     * Set on ACTION_DOWN when the touch began in a band; only then do ACTION_MOVE events update
     * the selection.
     */
    private var inZone :Boolean = false
    private var selectedTop :Boolean = false
    private var selectedBottom :Boolean = false
    private var bg = Color.WHITE
    private var text :String? = null
    private var textBorderWidth :Float = 0f

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context,attrs: AttributeSet) : super(context, attrs){
        init(context)
    }

    constructor(context: Context,attrs: AttributeSet,defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    private fun init(context: Context){
        upPic1 = ContextCompat.getDrawable(context, R.drawable.pageup)!!
        downPic1 = ContextCompat.getDrawable(context, R.drawable.pagedown)!!
        upPic2 = ContextCompat.getDrawable(context, R.drawable.pageup)!!
        downPic2 = ContextCompat.getDrawable(context, R.drawable.pagedown)!!
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.isSubpixelText = true
        textPaint.isAntiAlias = true
        textPaintBg.textAlign = Paint.Align.CENTER
        textPaintBg.isSubpixelText = true
        textPaintBg.isAntiAlias = true
    }

    fun setPageChanger(pageChanger: PageChanger) {
        this.pageChanger = pageChanger
    }

    fun setDefOffset(offset :Int){
        this.defOffset = offset
        // For example, an offset of 60 gives a 3 px border, 20 px text and, with picScale 0.6,
        // arrow icons 36 px square. The border never drops below 1 px.
        textBorderWidth = Math.max(1f,offset / 20f)
        paint2.strokeWidth= 0f
        textPaint.textSize = offset.toFloat() /3
        textPaintBg.textSize = offset.toFloat() /3
    }

    fun setBookBgColor(bg : Int){
        this.bg = bg
        textPaintBg.color = bg
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val h = height
        val w = width
        if(topY < 0){
            topY = defOffset.toFloat()
        }
        if(bottomY < 0){
            bottomY = (h - defOffset).toFloat()
        }
        // Keeps bg's RGB but ANDs its alpha with 0xB8, so an opaque background becomes partly
        // see-through while a transparent one stays transparent.
        paint1.color = bg and 0xB8FFFFFF.toInt()
        if(!selectedTop && topY > 0){
            canvas.drawRect(0f,0f,w.toFloat(),topY,paint1)
        }
        if(!selectedBottom){
            canvas.drawRect(0f,bottomY,w.toFloat(),h.toFloat(),paint1)
        }

        if(selectedTop){paint2.color = bg xor 0x00FFFFFF}
        if(!selectedTop && topY > 0) {
            // Inverts bg's RGB and caps alpha at 0x80, so a white bg of 0xFFFFFFFF gives
            // 0x80000000, half-transparent black. A selected edge instead keeps bg's full alpha.
            paint2.color = bg xor 0x00FFFFFF and 0x80FFFFFF.toInt()
            // Arrows sit in the two top corners, each picScale times defOffset square.
            upPic1.setBounds(0, 0, (picScale *defOffset).toInt(), (picScale *defOffset).toInt())
            upPic2.setBounds( w - (picScale *defOffset).toInt() , 0, w, (picScale *defOffset).toInt())
            upPic1.draw(canvas)
            upPic2.draw(canvas)
        }
        if(topY > 0){
            canvas.drawLine(0f, topY, w.toFloat(), topY, paint2)
        }

        if(selectedBottom){paint2.color = bg xor 0x00FFFFFF}
        if(!selectedBottom) {
            paint2.color = bg xor 0x00FFFFFF and 0x80FFFFFF.toInt()
            // Unlike the top band, the bottom band has no zero check, so its fill and arrows are
            // drawn whenever it is unselected.
            downPic1.setBounds(0, h - (picScale *defOffset).toInt() - 1, (picScale *defOffset).toInt() , h - 1)
            downPic2.setBounds( w - (picScale *defOffset).toInt(),  h - (picScale *defOffset).toInt() - 1 , w , h - 1)
            downPic1.draw(canvas)
            downPic2.draw(canvas)
        }
        canvas.drawLine(0f, bottomY, w.toFloat(), bottomY, paint2)

        text?.run {
            val x = (w / 2).toFloat()
            // The box spans from textSize plus the border above the bottom down to h - 1, and is
            // as wide as the measured text plus the border on each side. The baseline sits the
            // border width above the bottom.
            val y = h - textPaint.textSize - 1f
            val width = textPaintBg.measureText(this)
            canvas.drawRect(x - width / 2 - textBorderWidth , y - textBorderWidth, x + width / 2 + textBorderWidth,(h -1).toFloat(), textPaintBg)
            canvas.drawText(this, x , h - textBorderWidth - 1f, textPaint)
        }
    }

    fun setTextColor(color: Int){
        textPaint.color = color
    }

    /**
     * Skips invalidate when the text is unchanged.
     */
    fun showText(text: String){
        if (text != this.text){
            this.text = text
            invalidate()
        }
    }

    /**
     * Overrides the default edge. Passing 0 hides the top band, and a negative value restores the
     * default on the next draw.
     */
    fun setTopY(y: Float) {
        this.topY = y
        invalidate()
    }

    fun setBottomY(y: Float) {
        this.bottomY = y
        invalidate()
    }

    fun getTopY(): Float = topY

    fun getBottomY(): Float = bottomY

    /**
     * Consumes a gesture only if it starts in a band, so touches between the bands go on to other
     * views under the finger.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        var ret = false
        var topY = this.topY
        // A top edge of 0 means no top band, so no touch selects it.
        if(this.topY == 0f){
            topY = -1f
        }
        val bottomY = this.bottomY
        when(event.action){
            MotionEvent.ACTION_DOWN -> {
                    inZone = (event.y <= topY || event.y >= bottomY)
                ret = inZone
                if(selectedTop != event.y <= topY){
                    selectedTop = event.y <= topY
                    invalidate()
                }
                if(selectedBottom != event.y >= bottomY){
                    selectedBottom = event.y >= bottomY
                    invalidate()
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if(inZone){
                    if(selectedTop != event.y <= topY) {
                        selectedTop = event.y <= topY
                        invalidate()
                    }
                    if(selectedBottom != event.y >= bottomY){
                        selectedBottom = event.y >= bottomY
                        invalidate()
                    }
                    // Dragging out of both bands clears both flags, so lifting there turns no
                    // page.
                    ret = selectedBottom || selectedTop
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                selectedTop = false
                selectedBottom = false
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                playSoundEffect(SoundEffectConstants.CLICK)
                sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED)
                if(selectedTop){
                    pageChanger?.prev()
                }
                if(selectedBottom){
                    pageChanger?.next()
                }
                selectedTop = false
                selectedBottom = false
                invalidate()
            }
        }
        return ret
    }

    companion object {
        /**
         * Ratio of arrow icon size to defOffset.
         */
        private var picScale : Float = 0.6f
    }
}
