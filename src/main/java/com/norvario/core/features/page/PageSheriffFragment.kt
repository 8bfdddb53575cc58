/*
 * Shows a profile page whose name, region line, optional image and HTML body all come from a
 * single OCVItem's description. The item can arrive in the fragment arguments or be restored from
 * saved state, in which case it is shown at once. Otherwise build() fetches it through
 * PageController (keyed by "feed") or AboutParser (when "about" is set). A failed fetch falls back
 * to a copy read from a file named from the same "page" and key pair that bind() passes to
 * TransactionCoordinator.cache. bind() is the single path that fills the views, caches the item,
 * sets the toolbar and ends the loading state, so every route ends there.
 */
package com.norvario.core.features.page

import android.os.Bundle
import android.util.TypedValue
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import com.bumptech.glide.Glide
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.error.OCVLog
import com.norvario.core.features.form.FormFragment
import com.norvario.core.models.BlogItem
import com.norvario.core.models.OCVItem
import com.norvario.core.parsers.AboutParser
import com.norvario.core.parsers.PageController
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair
import java.io.ObjectInputStream
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Vector
import net.steamcrafted.materialiconlib.MaterialMenuInflater

class PageSheriffFragment : OCVFragment()
{
    var left: View? = null
    var right: View? = null

    var date: AppCompatTextView? = null
    var title: AppCompatTextView? = null
    var county: AppCompatTextView? = null
    var description: WebView? = null

    var imageView: ImageView? = null

    var items: Vector<OCVItem>? = null
    var content: OCVItem? = null

    /**
     * The date and time flags start false so that bind() can unwrap them; they are replaced only
     * when the arguments hold those keys.
     */
    private var showDate: Boolean? = false
    private var showTime: Boolean? = false

    /**
     *
     * OCV CALLBACK METHODS
     *
     */

    override fun setLayoutID()
    {
        layoutID = R.layout.page_sheriff_welcome
    }

    override fun onViewInflated()
    {
        // The views must be looked up and their fonts set before the argument checks below,
        // because bind() can run from this same method and writes to them straight away.
        description = findViewById(R.id.description_web) as WebView?
        title = findViewById(R.id.sheriff_name) as AppCompatTextView?
        county = findViewById(R.id.sheriff_county) as AppCompatTextView?
        imageView = findViewById(R.id.sheriff_image) as ImageView?
        date = findViewById(R.id.sheriff_date) as AppCompatTextView?

        title!!.typeface = ResourcesCompat.getFont(requireContext(), R.font.lato_black)
        county!!.typeface = ResourcesCompat.getFont(requireContext(), R.font.lato_black)

        if (arguments != null)
        {
            if (arguments!!.containsKey("item"))
            {
                content = arguments!!.get("item") as OCVItem?
            }

            if (arguments!!.containsKey("showDate"))
            {
                showDate = arguments!!.get("showDate") as Boolean?
            }

            if (arguments!!.containsKey("showTime"))
            {
                showTime = arguments!!.get("showTime") as Boolean?
            }

            if (arguments!!.containsKey("title"))
            {
                header = arguments!!.get("title") as String?
            }

            // When no "items" list is given, the header shows "Loading" until bind() replaces it
            // with the page title.
            if (arguments!!.containsKey("items"))
            {
                items = arguments!!.get("items") as Vector<OCVItem>?
            }
            else
            {
                header = "Loading"
            }
        }

        try
        {
            // Check for arguments
            if (content == null && arguments != null)
            {
                if (arguments!!.containsKey("feed") || arguments!!.containsKey("about"))
                {
                    build()
                }
                else
                {
                    bind()
                }
            }
            else
            {
                bind()
            }
        }
        catch(e: Exception)
        {
            showError(e.message ?: "No feed associated with this page.")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        if (savedInstanceState != null)
        {
            // Restoring the item here, before onViewInflated runs, is what lets a recreated
            // fragment skip the download.
            content = savedInstanceState.getSerializable("content") as OCVItem?
        }
    }

    override fun onSaveInstanceState(outState: Bundle)
    {
        if (content != null)
            outState.putSerializable("content", content!!)

        super.onSaveInstanceState(outState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater)
    {
        // Color the drawable
        val typedValue = TypedValue()
        // The menu icons are tinted with the theme's foregroundColor attribute, resolved to a raw
        // color int.
        mAct.theme.resolveAttribute(R.attr.foregroundColor, typedValue, true)
        val highlightedColor = typedValue.data
        val materialInflater = MaterialMenuInflater.with(context).setDefaultColor(highlightedColor)

        // A non-empty "formDetailID" selects the menu that also has a send item. Any other value,
        // including a missing key, gives the plain share menu.
        if (arguments!!.get("formDetailID") != null && arguments!!.get("formDetailID") != "")
        {
            materialInflater.inflate(R.menu.menu_page_form, menu)
        }
        else
        {
            materialInflater.inflate(R.menu.menu_basic_share, menu)
        }

        val share = menu.findItem(R.id.menu_share)
        // The listener returns false, so the click is not marked as consumed after the share sheet
        // is started.
        share.setOnMenuItemClickListener {
            mAct.share(content!!.title, HtmlCompat.fromHtml(content!!.description, HtmlCompat.FROM_HTML_MODE_LEGACY).toString())

            false
        }

        // Only the form menu defines menu_send, so findItem returns null for the basic menu and no
        // listener is attached.
        if (menu.findItem(R.id.menu_send) != null)
        {
            val send = menu.findItem(R.id.menu_send)
            send.setOnMenuItemClickListener {
                FragmentCoordinator.getInstance().newFragment(FormFragment.newInstance(OCVArgs(SerialPair("title", "Submission"), SerialPair("form", arguments!!.get("formDetailID"))), mAct))

                false
            }
        }
    }

    /**
     *
     * DATA GENERATION METHODS
     *
     */

    private fun build()
    {
        // Loading starts here and is ended by finishLoading() inside bind(). A path that reaches
        // showError ends it there and pops the fragment.
        mAct.startLoading()

        if (arguments!!.get("about") == null)
        {
            PageController(mAct).download(arguments!!.get("feed") as String, object : ReturnDelegate<BlogItem>
            {
                override fun receive(value: BlogItem)
                {
                    content = OCVItem(value)
                    bind()
                }

                override fun error(error: String)
                {
                    try
                    {
                        val instance = TransactionCoordinator.getInstance()
                        // The key is the "feed" argument or "about", the same choice bind() makes
                        // when it caches. For a feed "x" the file is "<package>_page_x".
                        val key = if (arguments!!.get("feed") != null) arguments!!.get("feed") as String? else "about"
                        val fileName = instance.activity.packageName + "_" + URLEncoder.encode("page", "UTF-8") + "_" + URLEncoder.encode(key, "UTF-8")

                        // Fall back to the copy cached on the device
                        var cached: Any? = null
                        try
                        {
                            cached = instance.activity.openFileInput(fileName).use { fileStream ->
                                ObjectInputStream(fileStream).use { objectStream ->
                                    val read = objectStream.readObject()
                                    // Anything other than an OCVItem in the file raises an
                                    // exception, so the content is treated the same as a missing
                                    // or unreadable cache file.
                                    if (read !is OCVItem)
                                    {
                                        throw ClassCastException("Expected " + OCVItem::class + ", found " + read!!::class)
                                    }
                                    read
                                }
                            }
                        }
                        catch(e: Exception)
                        {
                            OCVLog.d("OCV - Caching Error", "Couldn't read cache for " + URLEncoder.encode("page") + "_" + URLEncoder.encode(key))
                        }

                        // If no cache could be read, content becomes null and bind() throws on it.
                        // The outer catch then turns this into showError, so a failed download
                        // with no cache leaves the page.
                        content = cached as OCVItem?
                        bind()
                        mAct.displayToast("You are viewing cached content because we were unable to download the latest content.")
                    }
                    catch(e: Exception)
                    {
                        showError(error)
                    }
                }
            })
        }
        else
        {
            AboutParser.parse(object : ReturnDelegate<Vector<OCVItem>>
            {
                override fun receive(value: Vector<OCVItem>)
                {
                    // An empty parse result goes through this delegate's own error() and therefore
                    // gets the same cache fallback as a failed download.
                    if (value.size > 0)
                    {
                        content = value[0]
                        bind()
                    }
                    else
                    {
                        error("Information was not parsed, but was meant to be displayed.")
                    }
                }

                override fun error(error: String)
                {
                    try
                    {
                        val instance = TransactionCoordinator.getInstance()
                        val key = if (arguments!!.get("feed") != null) arguments!!.get("feed") as String? else "about"
                        val fileName = instance.activity.packageName + "_" + URLEncoder.encode("page", "UTF-8") + "_" + URLEncoder.encode(key, "UTF-8")

                        // Fall back to the copy cached on the device
                        var cached: Any? = null
                        try
                        {
                            cached = instance.activity.openFileInput(fileName).use { fileStream ->
                                ObjectInputStream(fileStream).use { objectStream ->
                                    val read = objectStream.readObject()
                                    if (read !is OCVItem)
                                    {
                                        throw ClassCastException("Expected " + OCVItem::class + ", found " + read!!::class)
                                    }
                                    read
                                }
                            }
                        }
                        catch(e: Exception)
                        {
                            OCVLog.d("OCV - Caching Error", "Couldn't read cache for " + URLEncoder.encode("page") + "_" + URLEncoder.encode(key))
                        }

                        content = cached as OCVItem?
                        bind()
                        mAct.displayToast("You are viewing cached content because we were unable to download the latest content.")
                    }
                    catch(e: Exception)
                    {
                        showError(error)
                    }
                }
            })
        }
    }

    /**
     * Ends the failed load by ending the loading indicator, showing a snackbar, removing this
     * fragment from the back stack and logging the underlying message.
     */
    private fun showError(e: String)
    {
        finishLoading()
        mAct.displaySnackbar("There was an error loading the content. Try again later", null)
        FragmentCoordinator.getInstance().popBackStack(this)
        OCVLog.e("OCV - Critical Error", e)
    }

    private fun bind()
    {
        // Every bind writes the current item to the device cache under the same key that the error
        // paths later read back.
        if (arguments!!.get("feed") != null)
        {
            TransactionCoordinator.getInstance().cache("page", arguments!!.get("feed") as String, content) // Cache to device
        }
        else
        {
            TransactionCoordinator.getInstance().cache("page", "about", content) // Cache to device
        }

        // Only the first thumbnail is loaded and opened in the image dialog. thumbUrls is copied
        // only after imageUrls has been checked for being non-empty.
        if (content!!.imageUrls != null && content!!.imageUrls.size != 0)
        {
            imageView!!.visibility = View.VISIBLE

            val thumb : Vector<String> = Vector<String>()
            for (i in 0 until content!!.thumbUrls.size)
            {
                thumb.add(content!!.thumbUrls[i])
            }

            Glide.with(requireContext()).load(thumb[0]).into(imageView!!)
            imageView!!.setOnClickListener {
                OCVDialog.createImageDialog(mAct, thumb[0])
            }
        }
        else
        {
            imageView!!.visibility = View.GONE
        }

        // The description is split by character offsets around slashes. For a first '/' at index
        // 6, the name is parsed from characters 0 to 7 and the rest starts at index 13. In that
        // rest, with its first '/' at 2, the region line is parsed from 0 to 4 and the body starts
        // at index 7. Without a '/', indexOf gives -1, so the name comes from the first character
        // only.
        val fullBody = content!!.description
        val nameIdx = fullBody!!.indexOf('/')
        val firstHalf = fullBody.substring(0, nameIdx + 2)
        // Converting from HTML and then trimming every character at or below a space removes tags
        // and surrounding whitespace from the name and region text.
        val name = HtmlCompat.fromHtml(firstHalf, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim { it <= ' ' }

        val fullRest = fullBody.substring(nameIdx + 7)
        val countyIdx = fullRest.indexOf('/')
        val firstHalfCounty = fullRest.substring(0, countyIdx + 3)
        val countyS = HtmlCompat.fromHtml(firstHalfCounty, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim { it <= ' ' }

        val desc = fullRest.substring(countyIdx + 5)

        title!!.text = name
        county!!.text = countyS

        // The body after the region markup is rendered as HTML in the WebView, not as plain text.
        description!!.loadData(desc, "text/html; charset=utf-8", "utf-8")

        if (showDate!! || showTime!!)
        {
            // The pattern is "M/dd/yyyy" alone, or "M/dd/yyyy hh:mm aa" when showTime is set. For
            // example, 3 March at 14:05 becomes "3/03/2024 02:05 PM".
            val dateFormat = "M/dd/yyyy" + if (showTime!!) " hh:mm aa" else ""
            val format = SimpleDateFormat(dateFormat, Locale.ENGLISH)

            try
            {
                date!!.text = format.format(content!!.date.time)
                date!!.visibility = View.VISIBLE
            }
            catch(e: Exception)
            {
                // Any failure while formatting or showing the date is only logged, and the rest of
                // the page stays bound.
                OCVLog.d("OCV - Warning", "The post didn't have a proper date.")
            }
        }

        finishLoading()

        // A "title" argument takes precedence over the item's own title for both the fragment
        // header and the toolbar.
        header = if (arguments!!.containsKey("title")) arguments!!.get("title") as String? else content!!.title
        mAct.setToolbar(if (arguments!!.containsKey("title")) arguments!!.get("title") as String? else content!!.title, null, true)

        if (arguments!!.get("about") != null)
        {
            // An "about" argument that is true hides the name view, although the region line and
            // body are still shown.
            if (arguments!!.get("about") as Boolean)
            {
                title!!.visibility = View.GONE
            }
        }
    }

    /**
     *
     * ARG EVENT METHODS
     *
     */

    override fun onClick(v: View)
    {
        // Nothing to handle
    }

    companion object
    {
        // Everything passed in is stored in the Bundle under the single key "args" as a serialized
        // OCVArgs, and the activity is attached before the fragment is returned.
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment
        {
            val fragment = PageSheriffFragment()
            fragment.setCoordinatorAct(activity)

            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.arguments = bundle

            return fragment
        }
    }
}
