/*
 * Builds the account dialog's whole view in code: a centered card with a title, two
 * label-plus-value lines and a two-column grid of account actions. buildView first refills the
 * shared options list from the login state in LoginSession (account type, nested gameData flags,
 * urlConfig, VIP status) and from an AppHelper config check. It then lays out the views and hands
 * that list to OptionAdapter. The adapter creates each cell with tagged child views and binds an
 * icon and a userInfo label to it. A tap on a cell goes through onItemClick, which picks a dialog,
 * redirect, logout or URL page by the entry's action code. onCreate builds the view and makes the
 * dialog non-cancelable.
 */
package app.dialog

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.app.cache.ApiClient
import com.app.cache.AppHelper
import com.app.cache.AssetDecryptor
import com.app.cache.DebugLog
import com.google.gson.Gson
import com.sdk.core.LoginSession
import java.lang.reflect.Type
import widget.ScreenUtils
import widget.StringMapTypeToken

/**
 * The activity is the Context for every view built here, and it is passed on to the adapter and to
 * the dialogs opened from it.
 */
class AccountDialog(var activity: Activity) : BaseDialog(
    activity
) {
    /**
     * Created on the first buildView call and kept afterwards. It holds the same options list
     * object, which buildView clears and refills in place rather than replacing.
     */
    var adapter: OptionAdapter? = null
    /**
     * Each entry is a list of three items: [icon asset name, userInfo text key, action code].
     * onItemClick dispatches on the action code "0".."4", so a new option needs a matching branch
     * there. List order is grid order.
     */
    var options = java.util.ArrayList<ArrayList<String?>?>()
    /**
     * Account identifier shown in the second info line, read from a userInfo key chosen by account
     * type. It keeps its previous value (initially empty) when the account type matches no branch.
     * The cast allows null, which the string template later prints as "null".
     */
    var value: String? = ""
    /**
     * Order matters here: options must be filled before the adapter is created, because the
     * adapter reads that list when it binds cells. Each call returns a new root view, but the
     * adapter instance is reused.
     */
    fun buildView(): View {
        // options is a field that outlives one build, so clearing it first keeps repeated calls
        // from duplicating entries.
        options.clear()
        val gameInfo = LoginSession.instance!!.gameData
        // The account type is looked up in guestMap using params entry 67. Any of these !! throws
        // if the session, guestMap or params is missing.
        val accountType =
            LoginSession.instance!!.guestMap!![LoginSession.instance!!.params!!.get(67)]
        // Each account type picks its own userInfo key for value. Email always gets the entry with
        // action code 0. The other four types can get the entry with action code 1 instead.
        if ("email" == accountType) {
            value = MapUtil.getOrAlert(LoginSession.instance!!.userInfo, "57") as String?
            options.add(
                arrayListOf(
                    "13",
                    "24",
                    "0"
                )
            )
        } else if ("google" == accountType) {
            value = MapUtil.getOrAlert(LoginSession.instance!!.userInfo, "54") as String?
            if (gameInfo!= null) {
                // The action-1 entry is added only when the nested object exists and its flag
                // field equals 0. The opt calls skip the entry when an object is missing, but
                // getInt still throws out of buildView if the flag field is absent or not a
                // number.
                if (gameInfo.optJSONObject(LoginSession.instance!!.params!!.get(79))
                        ?.optJSONObject(LoginSession.instance!!.params!!.get(93)) != null
                ) {
                    if (gameInfo.getJSONObject(LoginSession.instance!!.params!!.get(79))
                            .getJSONObject(LoginSession.instance!!.params!!.get(93))
                            .getInt(LoginSession.instance!!.params!!.get(94)) == 0
                    ) {
                        options.add(
                            arrayListOf(
                                "14",
                                "25",
                                "1"
                            )
                        )
                    }
                }
            }
        } else if ("facebook" == accountType) {
            value = MapUtil.getOrAlert(LoginSession.instance!!.userInfo, "55") as String?
            if (gameInfo!= null) {
                if (gameInfo.optJSONObject(LoginSession.instance!!.params!!.get(79))
                        ?.optJSONObject(LoginSession.instance!!.params!!.get(93)) != null
                ) {
                    if (gameInfo.getJSONObject(LoginSession.instance!!.params!!.get(79))
                            .getJSONObject(LoginSession.instance!!.params!!.get(93))
                            .getInt(LoginSession.instance!!.params!!.get(94)) == 0
                    ) {
                        options.add(
                            arrayListOf(
                                "14",
                                "25",
                                "1"
                            )
                        )
                    }
                }
            }
        } else if ("line" == accountType) {
            value = MapUtil.getOrAlert(LoginSession.instance!!.userInfo, "56") as String?
            if (gameInfo != null) {
                if (gameInfo.optJSONObject(LoginSession.instance!!.params!!.get(79))
                        ?.optJSONObject(LoginSession.instance!!.params!!.get(93)) != null
                ) {
                    if (gameInfo.getJSONObject(LoginSession.instance!!.params!!.get(79))
                            .getJSONObject(LoginSession.instance!!.params!!.get(93))
                            .getInt(LoginSession.instance!!.params!!.get(94)) == 0
                    ) {
                        options.add(
                            arrayListOf(
                                "14",
                                "25",
                                "1"
                            )
                        )
                    }
                }
            }
        } else if ("guest" == accountType) {
            value = MapUtil.getOrAlert(LoginSession.instance!!.userInfo, "58") as String?
            if (gameInfo != null) {
                // Guest accounts read their flag from params entries 95 and 96, whereas the
                // google, facebook and line branches use entries 93 and 94.
                if (gameInfo.optJSONObject(LoginSession.instance!!.params!!.get(79))
                        ?.optJSONObject(LoginSession.instance!!.params!!.get(95)) != null
                ) {
                    if (gameInfo.getJSONObject(LoginSession.instance!!.params!!.get(79))
                            .getJSONObject(LoginSession.instance!!.params!!.get(95))
                            .getInt(LoginSession.instance!!.params!!.get(96)) == 0
                    ) {
                        options.add(
                            arrayListOf(
                                "14",
                                "25",
                                "1"
                            )
                        )
                    }
                }
            }
        }
        // The action-2 entry can appear for any account type, or none, as long as AppHelper
        // reports its config enabled.
        if (AppHelper.getInstance().isConfigEnabled()) {
            options.add(
                arrayListOf(
                    "15",
                    "26",
                    "2"
                )
            )
        }
        // hasUrl becomes true only when urlConfig holds the field and its value is exactly 1, so
        // values such as 0 or 2 hide the option. A null urlConfig or params throws at the !!, and
        // the catch below absorbs that as well.
        var hasUrl = false
        try {
            if (LoginSession.instance!!.urlConfig!!.has(LoginSession.instance!!.params!!.get(218))) {
                hasUrl = LoginSession.instance!!.urlConfig!!
                    .getInt(LoginSession.instance!!.params!!.get(218)) == 1
            }
        } catch (e: Exception) {
            // 配置读取失败时不显示该选项
        }
        if (hasUrl) {
            // VIP sessions get the same action code 4 but a different label key: 77 instead of 68.
            var textId = "68"
            if (LoginSession.instance!!.isVip) {
                textId = "77"
            }
            options.add(
                arrayListOf(
                    "21",
                    textId,
                    "4"
                )
            )
        }
        // Action code 3 is added last, so it always fills the final grid cell. For example, an
        // email account with the config enabled and hasUrl true gives codes 0, 2, 4, 3 in that
        // order.
        options.add(
            arrayListOf(
                "16",
                "27",
                "3"
            )
        )

        // 根容器
        val rootLayout = RelativeLayout(activity)

        // 主内容容器
        val contentLayout = RelativeLayout(activity)
        // Marks the card as clickable so it consumes touches that land inside it.
        contentLayout.isClickable = true
        contentLayout.background = ScreenUtils.createWhiteBackground()

        // 设置870*925尺寸并居中
        val contentParams = RelativeLayout.LayoutParams(
            ScreenUtils.scaleToScreen(870),
            ScreenUtils.scaleToScreen(925)
        )
        // All sizes go through ScreenUtils.scaleToScreen, so numbers such as 870 and 925 are in
        // the design units that the helper scales from.
        contentParams.addRule(RelativeLayout.CENTER_IN_PARENT)

        // 关闭按钮
        val closeContainer = LinearLayout(activity)
        val closeParams =
            RelativeLayout.LayoutParams(ScreenUtils.scaleToScreen(100), ScreenUtils.scaleToScreen(100))
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        closeParams.setMargins(
            0, ScreenUtils.scaleToScreen(10), ScreenUtils.scaleToScreen(10), 0
        )
        closeContainer.gravity = Gravity.CENTER
        // Tapping anywhere in the 100-unit container closes the dialog, not only on the 26-unit
        // icon inside it, which gives a larger touch target.
        closeContainer.setOnClickListener (View.OnClickListener { v: View? -> this.onCloseClick(v) })
        val closeImageView = ImageView(activity)
        val closeImageFile = AssetDecryptor.cacheAsset(activity, "3")
        val closeBitmap = BitmapFactory.decodeFile(closeImageFile?.path)
        closeImageView.setImageBitmap(closeBitmap)
        val closeSizeParams = RelativeLayout.LayoutParams(
            ScreenUtils.scaleToScreen(26), ScreenUtils.scaleToScreen(26)
        )
        // LinearLayout converts the RelativeLayout params it is given, keeping their 26-unit width
        // and height.
        closeContainer.addView(closeImageView, closeSizeParams)
        contentLayout.addView(closeContainer, closeParams)

        // 文字容器
        val textLayout = LinearLayout(activity)
        // The text column is 650 units wide and centered in the 870-unit card. It fills the card's
        // height so the grid sits below the texts inside it.
        val textContainerParams =
            RelativeLayout.LayoutParams(ScreenUtils.scaleToScreen(650), ViewGroup.LayoutParams.MATCH_PARENT)
        textContainerParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        textLayout.orientation = LinearLayout.VERTICAL
        textLayout.gravity = Gravity.CENTER_HORIZONTAL
        contentLayout.addView(textLayout, textContainerParams)

        // 标题文字
        val titleTextView = TextView(activity)
        // This text and the labels below come from userInfo by key. A missing key gives null
        // text, which displays as empty.
        titleTextView.text = LoginSession.instance!!.userInfo!!["22"]
        titleTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
        val titleParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        titleParams.setMargins(
            0, ScreenUtils.scaleToScreen(90), 0, ScreenUtils.scaleToScreen(60)
        )
        titleTextView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToScreen(48).toFloat()
        )
        titleTextView.setTextColor(Color.parseColor("#333333"))
        textLayout.addView(titleTextView, titleParams)

        // 正文文字
        val bodyLabel: String? = LoginSession.instance!!.userInfo!!["14"]
        // This reads the same gameData as gameInfo above.
        val phoneInfo = LoginSession.instance!!.gameData
        // phone is null when there is no gameData, no nested object under key 79 or no phone field
        // in it. In each case it is appended as is.
        val phone: String? = if (phoneInfo != null
        ) {
            if (phoneInfo.optJSONObject(
                    LoginSession.instance!!.params!!.get(
                        79
                    )
                ) != null
            ) {
                // optString with a null fallback returns null when the field is absent instead of
                // throwing.
                phoneInfo.getJSONObject(LoginSession.instance!!.params!!.get(
                    79)).optString(LoginSession.instance!!.params!!.get(138), null)
            } else {
                null
            }
        } else {
            null
        }
        // A Kotlin template prints a null part as the text "null", so a missing phone appears as
        // that word after the label.
        val proxyText = "$bodyLabel$phone"

        // 正文文字
        val bodyTextView = TextView(activity)
        bodyTextView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToScreen(36).toFloat()
        )
        bodyTextView.setTextColor(Color.parseColor("#999999"))
        val bodyText = SpannableString(proxyText)
        // The label keeps the grey color set on the view, and the appended part is drawn in the
        // darker color.
        val colorSpan: ForegroundColorSpan = ForegroundColorSpan(Color.parseColor("#333333"))
        // The span start assumes proxyText begins with bodyLabel, so only the appended part is
        // recolored. For example, a 7-character label followed by a 3-character phone colors
        // indices 7 to 10. If bodyLabel is null, the !! throws before the view is built.
        bodyText.setSpan(colorSpan, bodyLabel!!.length, bodyText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        bodyTextView.text = bodyText
        textLayout.addView(bodyTextView)

        // 正文文字2
        val bodyTextView_2 = TextView(activity)
        val bodyText_2: String? = LoginSession.instance!!.userInfo!!["23"]
        // Uses the same label-plus-value pattern as the phone line, this time with value from the
        // account-type branch.
        val account = "$bodyText_2$value"
        bodyTextView_2.setPadding(0, ScreenUtils.scaleToScreen(15), 0, 0)
        bodyTextView_2.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtils.scaleToScreen(36).toFloat())
        bodyTextView_2.setTextColor(Color.parseColor("#999999"))
        val bodyText2 = SpannableString(account)
        val colorSpan2: ForegroundColorSpan = ForegroundColorSpan(Color.parseColor("#333333"))
        // The span starts at bodyText_2's length, so only value is recolored. If bodyText_2 is
        // null, the !! throws before the view is returned.
        bodyText2.setSpan(colorSpan2, bodyText_2!!.length, bodyText2.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        bodyTextView_2.text = bodyText2
        textLayout.addView(bodyTextView_2)

        // 列表
        val recyclerView = RecyclerView(activity)
        val recyclerParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        recyclerParams.setMargins(0, ScreenUtils.scaleToScreen(20), 0, 0)
        textLayout.addView(recyclerView, recyclerParams)
        // 两列网格布局
        val gridLayoutManager: GridLayoutManager = GridLayoutManager(activity, 2)
        recyclerView.setLayoutManager(gridLayoutManager)
        // Reusing the existing adapter is enough, because it still references the options list
        // just refilled above.
        if (adapter == null) {
            adapter = OptionAdapter(activity, options)
        }
        recyclerView.setAdapter(adapter)

        // 装饰性底部图片
        val decorViewBottom = ImageView(activity)
        val bottomImageFile = AssetDecryptor.cacheAsset(activity, "9")
        val bottomBitmap = BitmapFactory.decodeFile(bottomImageFile?.path)
        decorViewBottom.setImageBitmap(bottomBitmap)
        val decorBottomParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, ScreenUtils.scaleToScreen(128)
        )
        // The bottom image is added to contentLayout after textLayout. It is therefore drawn over
        // the lower 128 units of the text column where the two overlap.
        decorBottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        contentLayout.addView(decorViewBottom, decorBottomParams)

        // 将内容添加到根容器
        rootLayout.addView(contentLayout, contentParams)
        // The root fills whatever the dialog window gives it, and the card is centered within it.
        return rootLayout
    }

    /**
     * buildView runs each time onCreate does. Because setCancelable(false) stops the back key and
     * outside taps from dismissing the dialog, the close control is the dialog's own way to
     * dismiss itself.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(this.buildView())
        setCancelable(false)
    }

    private fun onCloseClick(view: View?) {
        this.dismiss()
    }

    /**
     * Keeps the list reference passed in, so it sees every refill of the outer options field. Each
     * entry supplies an icon asset name, a userInfo key and an action code.
     */
    inner class OptionAdapter constructor(
        var activity: Activity,
        var options: java.util.ArrayList<ArrayList<String?>?>
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Even positions get type 0 and odd positions type 1, matching the left and right columns
         * of the two-column grid. For example, position 2 is type 0 and sits in the left column.
         */
        public override fun getItemViewType(position: Int): Int {
            return position % 2
        }

        public override fun getItemCount(): Int {
            return options.size
        }

        /**
         * 创建ViewHolder实例
         * @param parent The ViewGroup into which the new View will be added after it is bound to
         * an adapter position.
         * @param viewType The view type of the new View.
         * @return A new ViewHolder that holds a View of the given view type.
         */
        public override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            // 列表容器
            val container: LinearLayout = LinearLayout(activity)
            val params: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ScreenUtils.scaleToScreen(170)
            )
            params.weight = 1f
            // A type 0 (left) cell gets a 20-unit right margin and a type 1 (right) cell gets a
            // 20-unit left margin. This leaves a 40-unit gap between the columns and none at the
            // outer edges.
            val leftMargin =
                if (viewType != 0) ScreenUtils.scaleToScreen(20) else 0
            val rightMargin =
                if (viewType == 0) ScreenUtils.scaleToScreen(20) else 0
            params.setMargins(
                leftMargin, ScreenUtils.scaleToScreen(37), rightMargin, 0
            )
            // These tags let onBindViewHolder find the container, icon and text again with
            // findViewWithTag. The three params entries must differ, otherwise a lookup can return
            // the wrong view.
            container.tag = LoginSession.instance!!.params!!.get(97)
            container.gravity = Gravity.CENTER
            container.orientation = LinearLayout.VERTICAL
            container.background = ScreenUtils.createStrokedOrangeWhiteBackground()

            // 列表图标
            val icon: ImageView = ImageView(activity)
            icon.tag = LoginSession.instance!!.params!!.get(82)
            val iconParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                ScreenUtils.scaleToScreen(62),
                ScreenUtils.scaleToScreen(62)
            )
            iconParams.setMargins(
                0,
                0,
                0,
                ScreenUtils.scaleToScreen(10)
            )
            container.addView(icon, iconParams)

            // 列表文字
            val textView: TextView = TextView(activity)
            textView.tag = LoginSession.instance!!.params!!.get(83)
            textView.gravity = Gravity.CENTER
            textView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                ScreenUtils.scaleToScreen(28).toFloat()
            )
            textView.setTextColor(Color.parseColor("#666666"))
            container.addView(textView)
            container.layoutParams = params
            return OptionViewHolder(container)
        }

        /**
         * The holder stores no fields; its child views are found by tag at bind time.
         */
        inner class OptionViewHolder : RecyclerView.ViewHolder {
            constructor(itemView: View) : super(itemView)
        }

        /**
         * 绑定数据到ViewHolder
         * @param holder The ViewHolder which should be updated to represent the contents of the
         * item at the given position in the data set.
         * @param position The position of the item within the adapter's data set.
         */
        public override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // This cast holds because onCreateViewHolder only ever returns OptionViewHolder.
            val optionHolder = holder as OptionViewHolder
            val linearLayout: LinearLayout = optionHolder.itemView
                .findViewWithTag<LinearLayout>(LoginSession.instance!!.params!!.get(97))
            // The listener captures the position at bind time. Rebinding a reused cell replaces
            // the listener with one for the new position.
            linearLayout.setOnClickListener(
                object : View.OnClickListener {
                    public override fun onClick(v: View) {
                        onItemClick(position, v)
                    }
                })
            val viewWithTag: ImageView = optionHolder.itemView
                .findViewWithTag(LoginSession.instance!!.params!!.get(82))
            // Element 0 is the icon asset name, for example "16" for the action-3 entry. A null
            // name skips cacheAsset and passes a null path on to decodeFile.
            val iconName = options.get(position)?.get(0)
            val file = if (iconName != null) AssetDecryptor.cacheAsset(activity, iconName) else null
            val bitmap = BitmapFactory.decodeFile(file?.path)
            viewWithTag.setImageBitmap(bitmap)

            // Element 1 picks the label. For example, the entry ["15", "26", "2"] shows the icon
            // from asset 15 and the userInfo text under key 26.
            val textView: TextView = optionHolder.itemView
                .findViewWithTag(LoginSession.instance!!.params!!.get(83))
            // The second element is a key into userInfo, not the label text itself.
            textView.setText(LoginSession.instance!!.userInfo!![options.get(position)?.get(1)])
        }

        /**
         * Dispatches on element 2 of the tapped entry. A code outside 0 to 4, or a null entry,
         * does nothing beyond the delay below.
         */
        private fun onItemClick(position: Int, view: View?) {
            // Every tap disables the view for a delay before dispatching, and view must be
            // non-null.
            AppHelper.getInstance().disableForDelay(view!!)
            if ("0" == options.get(position)?.get(2)) {
                DialogHelper.getInstance().showChangePassword(activity)
            } else if ("1" == options.get(position)?.get(2)) {
                DialogHelper.getInstance().showBindAccount(activity)
            } else if ("2" == options.get(position)?.get(2)) {
                AppHelper.getInstance().openRedirect(activity)
            } else if ("3" == options.get(position)?.get(2)) {
                LoginSession.instance!!.logout()
            } else if ("4" == options.get(position)?.get(2)) {
                // Action 4 parses the ApiClient payload into a string map, then builds a URL from
                // urlConfig's params-217 field plus that map and shows it. Any failure along the
                // way is caught and only logged, so the tap does nothing visible. This includes a
                // missing field, a null parse result hitting apiData!!, or a Gson error.
                try {
                    // This Type tells Gson to build the HashMap result as string keys and values.
                    val type: Type = StringMapTypeToken().type
                    val gson: Gson = Gson()
                    val apiData: HashMap<String?, String?>? = gson.fromJson<HashMap<String?, String?>>(
                        ApiClient.getInstance().buildPayload(activity, null),
                        type
                    )
                    val url: String = LoginSession.instance!!
                        .urlConfig!!.getString(LoginSession.instance!!.params!!.get(217))
                    val popUrl: String = AppHelper.getInstance().buildUrl(url, apiData!!)
                    DialogHelper.getInstance().showUrl(activity, popUrl)
                } catch (e: Exception) {
                    DebugLog.log(e.message.toString())
                }
            }
        }
    }
}
