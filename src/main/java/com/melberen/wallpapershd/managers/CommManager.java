/*
 * Builds XML request strings for a remote service, sends each one through an XmlLoader and turns
 * the XML reply into vectors that are handed to registered CommListener objects. Each public load
 * method picks an action name and a request builder, and a private loader helper records that
 * action in currentAction, aborts a loader that is still alive and starts a new one with an xmlCB
 * callback. When the reply arrives, xmlCB reads currentAction to choose the parser, and
 * notifyListeners reads it again to choose which listener method gets the parsed vector. Because
 * the action is shared state read at reply time, only the most recent request is tracked, and
 * listeners must be registered before its reply arrives.
 */
package com.melberen.wallpapershd.managers;

import android.content.Context;
import android.util.Log;

import com.melberen.wallpapershd.Resources.News;
import com.melberen.wallpapershd.WallpapersHD;
import com.melberen.wallpapershd.constants.Constants;
import com.melberen.wallpapershd.logic.Category;
import com.melberen.wallpapershd.logic.MoreGame;
import com.melberen.wallpapershd.utils.Utility;
import com.melberen.wallpapershd.utils.XmlLoader;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *         Classe per la comunicazione con il server
 */

public class CommManager {
    //il mio context
    private Context context;

    //lista di listener da notificare di avvenute comunicazioni
    private Vector<CommListener> listeners;
    //costanti di tag xml
    public static final String TAG_REQUEST = "request";
    public static final String TAG_ACTION = "action";
    public static final String TAG_TAG = "tag";
    public static final String TAG_LANGUAGE = "lang";
    /**
     * The country code is sent inside an element named from, and the application id inside
     * id_applicazione, so the element names do not follow the constant names.
     */
    public static final String TAG_COUNTRY = "from";
    public static final String TAG_KEY = "key";
    public static final String TAG_PARAMETERS = "parameters";
    public static final String TAG_CATEGORY = "category";
    public static final String TAG_CPCODES = "cpcodes";
    public static final String TAG_NEXEC = "nexec";
    public static final String TAG_OFFSET = "offset";
    public static final String TAG_SINCE = "since";
    public static final String TAG_ID = "id";
    public static final String TAG_APPNAME = "id_applicazione";
    public static final String TAG_COUNT = "count";
    public static final String TAG_PLATFORM = "platform";
    public static final String TAG_DEVICE = "device";
    //costanti di tag xml - risposta
    public static final String TAG_PAGES = "pages";
    /**
     * On the reply side, a pages root carries a page count in its num attribute, and an i element
     * carries a numeric id in its id attribute.
     */
    public static final String ATTR_NUM = "num";
    public static final String TAG_ITEM = "i";
    public static final String ATTR_ID = "id";
    public static final String TAG_OWNER_NAME = "owner_name";
    public static final String TAG_LINK = "link";
    public static final String TAG_CODE = "code";
    public static final String TAG_TEXT = "text";
    public static final String TAG_TITLE = "title";
    public static final String TAG_ICON = "icon";
    public static final String TAG_MESSAGE = "message";
    /**
     * moregame and new name the repeated child elements that the list parsers pick out of the root
     * while scanning it.
     */
    public static final String TAG_MOREGAMES = "moregame";
    public static final String TAG_NEWS = "new";
    public static final String TAG_CROSS = "cross";
    /**
     * Read only by parseNewsCount, where this element's value attribute gives the app version
     * reported by the server.
     */
    private static final String TAG_VERSION = "versione";




    //costanti di valore xml
    private static final String ATTR_VALUE = "value";

    //azioni
    public static final String ACT_MESSAGES = "Messages";
    /**
     * Each action string is sent in the action element and also stored in currentAction, where it
     * later selects both the parser and the listener callback.
     */
    public static final String ACT_CATEGORIES = "Categories";
    public static final String ACT_RECENT_PAGE_NUM = "RecentPageNum";
    public static final String ACT_RECENTS = "Recents";
    public static final String ACT_POPULAR_PAGE_NUM = "PopularPageNum";
    public static final String ACT_QUICK_ID = "QuickId";
    public static final String ACT_QUICK_RECENT = "QuickRecent";
    public static final String ACT_INFO = "Info";
    public static final String ACT_DOWNLOAD = "Download";
    public static final String ACT_PREVIEW = "Preview";
    public static final String ACT_MOREGAMES = "MoreGames";
    public static final String ACT_MOREGAMESHP = "MoreGamesHP";
    public static final String ACT_RECENT_QUICK_ID = "RecentQuickId";
    public static final String ACT_NEWS = "News";
    public static final String ACT_NEWS_COUNT = "NewsCount";
    public static final String ACT_CROSS_PROMOTION = "CrossPromotion";


    //action corrente
    private String currentAction;

    //offset corrente
    private String offset;

    //notifica i vari listener in base all'action
    private void notifyListeners(Vector res) {

        // The branch order mirrors xmlCB.onXmlReceived. res is a raw Vector, so each branch passes
        // it unchecked to a typed callback and relies on the matching parser having built that
        // element type. An action with no branch here, such as Recents, reaches no listener.
        if (isActCategories()) {
            for (int i=0; i < listeners.size(); i++) {
                listeners.elementAt(i).onCategoriesReceived(res);
            }
        } else if (isActMessages()) {
            for (int i=0; i < listeners.size(); i++) {
                listeners.elementAt(i).onMessagesReceived(res);
            }
        } else if (isActCrossPromotion()) {
            for (int i=0; i < listeners.size(); i++) {
                listeners.elementAt(i).onCrossPromotionReceived(res);
            }
        } else if (isActInfo()) {
            for (int i=0; i < listeners.size(); i++) {
                listeners.elementAt(i).onInfoReceived(res);
            }
        }else if(isActPopularPageNum()) {
            for (int i=0; i < listeners.size(); i++) {
                // The three page-number and quick-id branches unbox element 0 as an Integer, so
                // the parser must have produced at least one value; Vector.elementAt(0) throws
                // ArrayIndexOutOfBoundsException on an empty vector. A reply of <pages num="12"/>
                // gives [12], and each listener receives 12.
                listeners.elementAt(i).onPopularPageNumResultReceived(((Integer) res.elementAt(0)).intValue());
            }
        }else if(isActRecentPageNum()) {
            for (int i=0; i < listeners.size(); i++) {
                listeners.elementAt(i).onRecentPageNumResultReceived(((Integer) res.elementAt(0)).intValue());
            }
        }
        else if(isActQuickId() || isActRecentQuickId()) {
            for (int i=0; i < listeners.size(); i++) {
                // Normal and recent quick-id replies share one callback. The offset stored by
                // loadWithOffsetAndCategory is passed along so the listener can match the id to
                // the position it asked for.
                listeners.elementAt(i).onQuickIdResultReceived(((Integer) res.elementAt(0)).intValue(),offset);
            }
        }
        else if(isActMoreGames()) {
            for (int i=0; i < listeners.size(); i++) {
                listeners.elementAt(i).onMoreGamesReceived(res);
            }
        }
        else if(isActMoreGamesHP()) {
            for (int i=0; i < listeners.size(); i++) {
                listeners.elementAt(i).onMoreGamesHPReceived(res);
            }
        }
        else if(isActNews()) {
            for (int i=0; i < listeners.size(); i++) {
                listeners.elementAt(i).onNewsReceived(res);
            }
        }
        else if(isActNewsCount()) {
            for (int i=0; i < listeners.size(); i++) {
                // res holds the single status code built by parseNewsCount: 2, 1 or 0.
                listeners.elementAt(i).onNewsCountReceived(res);
            }
        }
    }

    /**
     * Without a context, the package lookup in parseNewsCount throws NullPointerException, which
     * its catch turns into the version "?". Against a server value such as "1.3", that comparison
     * is positive because '?' sorts after digits, so no update code results.
     */
    public CommManager() {
        listeners = new Vector<CommListener>();
    }

    /**
     * The context is used only by parseNewsCount, to read the installed version name.
     */
    public CommManager(Context context) {
        this.context = context;
        listeners = new Vector<CommListener>();
    }

    //XmlLoader
    private XmlLoader xmlLoader;

    //per le singole azioni in base al risultato
    public interface CommListener {
        /**
         * Listeners implement every callback, but a given reply triggers only the one that
         * notifyListeners chooses from currentAction.
         */
        public void onSearchResultReceived(Vector<String> res);
        public void onInfoReceived(Vector<String> res);
        public void onDownloadReceived(Vector<String> res);
        public void onCategoriesReceived(Vector<Category> res);
        /**
         * The int callbacks receive the value unboxed from element 0 of the parsed vector.
         */
        public void onPopularPageNumResultReceived(int val);
        public void onRecentPageNumResultReceived(int val);
        /**
         * offset is the value held by the manager when the reply is dispatched, which is the one
         * given to the latest loadDetailId or loadRecentDetailId call.
         */
        public void onQuickIdResultReceived(int val,String offset);
        public void onMessagesReceived(Vector<String> res);
        public void onCrossPromotionReceived(Vector<String> res);
        public void onMoreGamesReceived(Vector<MoreGame> res);
        public void onMoreGamesHPReceived(Vector<MoreGame> res);
        public void onNewsReceived(Vector<News> res);
        public void onNewsCountReceived(Vector<Integer> res);
    }

    /**
     * Listeners are kept and notified in insertion order. Nothing removes duplicates, so adding
     * the same listener twice makes it receive each reply twice, and there is no way to remove
     * one.
     */
    public void addListener(CommListener l) {
        listeners.addElement(l);
    }

    //costruisce la stringa base per una richiesta
    public static String getBasicRequest(String act,String device) {
        // Concatenates the elements in a fixed order: action, tag, lang, from, optional device,
        // key. languageCode and countryCode are read from WallpapersHD at call time. Values are
        // inserted without XML escaping, so a value containing < or & changes the markup. For act
        // "Categories" and a null device the result is
        // <request><action>Categories</action><tag>…</tag><lang>…</lang><from>…</from><key>…</key></request>.
        String req = "<" + TAG_REQUEST + ">";
        req += "<" + TAG_ACTION + ">" + act + "</" + TAG_ACTION + ">";
        req += "<" + TAG_TAG + ">" + Constants.APPL_TAG + "</" + TAG_TAG + ">";
        req += "<" + TAG_LANGUAGE + ">" + WallpapersHD.languageCode + "</" + TAG_LANGUAGE + ">";
        req += "<" + TAG_COUNTRY + ">" + WallpapersHD.countryCode + "</" + TAG_COUNTRY + ">";
        // A null device leaves the device element out entirely rather than sending it empty; the
        // else branch appends nothing.
        if(device!=null) {
            req += "<" + TAG_DEVICE + ">" + device + "</" + TAG_DEVICE + ">";
        } else {
            req += "";
        }
        req += "<" + TAG_KEY + ">" + "YOUR_API_KEY" + "</" + TAG_KEY + ">";
        req += "</" + TAG_REQUEST + ">";
        return req;
    } //getBasicRequest

    //costruisce la stringa base per una richiesta
    public static String getRequestWithPlatform(String act,String device) {
        // Same layout as getBasicRequest, with a platform element from Constants.PLATFORM appended
        // after the key.
        String req = "<" + TAG_REQUEST + ">";
        req += "<" + TAG_ACTION + ">" + act + "</" + TAG_ACTION + ">";
        req += "<" + TAG_TAG + ">" + Constants.APPL_TAG + "</" + TAG_TAG + ">";
        req += "<" + TAG_LANGUAGE + ">" + WallpapersHD.languageCode + "</" + TAG_LANGUAGE + ">";
        req += "<" + TAG_COUNTRY + ">" + WallpapersHD.countryCode + "</" + TAG_COUNTRY + ">";
        if(device!=null) {
            req += "<" + TAG_DEVICE + ">" + device + "</" + TAG_DEVICE + ">";
        } else {
            req += "";
        }
        req += "<" + TAG_KEY + ">" + "YOUR_API_KEY" + "</" + TAG_KEY + ">";
        req += "<" + TAG_PLATFORM + ">" + Constants.PLATFORM + "</" + TAG_PLATFORM + ">";
        req += "</" + TAG_REQUEST + ">";
        return req;
    } //getRequestWithPlatform

    //costruisce la stringa base per una richiesta
    public static String getRequestWithPlatformAndCPCodes(String act,String device,String cpCodes,int nexec) {
        // Extends the platform request with cpcodes and then nexec. nexec is written in decimal,
        // so 3 becomes <nexec>3</nexec>, and string concatenation writes a null cpCodes as the
        // text null.
        String req = "<" + TAG_REQUEST + ">";
        req += "<" + TAG_ACTION + ">" + act + "</" + TAG_ACTION + ">";
        req += "<" + TAG_TAG + ">" + Constants.APPL_TAG + "</" + TAG_TAG + ">";
        req += "<" + TAG_LANGUAGE + ">" + WallpapersHD.languageCode + "</" + TAG_LANGUAGE + ">";
        req += "<" + TAG_COUNTRY + ">" + WallpapersHD.countryCode + "</" + TAG_COUNTRY + ">";
        if(device!=null) {
            req += "<" + TAG_DEVICE + ">" + device + "</" + TAG_DEVICE + ">";
        } else {
            req += "";
        }
        req += "<" + TAG_KEY + ">" + "YOUR_API_KEY" + "</" + TAG_KEY + ">";
        req += "<" + TAG_PLATFORM + ">" + Constants.PLATFORM + "</" + TAG_PLATFORM + ">";
        req += "<" + TAG_CPCODES + ">" + cpCodes + "</" + TAG_CPCODES + ">";
        req += "<" + TAG_NEXEC + ">" + nexec + "</" + TAG_NEXEC + ">";
        req += "</" + TAG_REQUEST + ">";
        return req;
    } //getRequestWithPlatformAndCPCodes

    //costruisce la stringa base per una richiesta
    public static String getStrangeRequest(String act,String device) {
        // Differs from getBasicRequest only in the tag value, which comes from
        // Constants.STRANGE_APPL_TAG.
        String req = "<" + TAG_REQUEST + ">";
        req += "<" + TAG_ACTION + ">" + act + "</" + TAG_ACTION + ">";
        req += "<" + TAG_TAG + ">" + Constants.STRANGE_APPL_TAG + "</" + TAG_TAG + ">";
        req += "<" + TAG_LANGUAGE + ">" + WallpapersHD.languageCode + "</" + TAG_LANGUAGE + ">";
        req += "<" + TAG_COUNTRY + ">" + WallpapersHD.countryCode + "</" + TAG_COUNTRY + ">";
        if(device!=null) {
            req += "<" + TAG_DEVICE + ">" + device + "</" + TAG_DEVICE + ">";
        } else {
            req += "";
        }
        req += "<" + TAG_KEY + ">" + "YOUR_API_KEY" + "</" + TAG_KEY + ">";
        req += "</" + TAG_REQUEST + ">";
        return req;
    } //getStrangeRequest


    //costruisce la stringa base per una richiesta con id
    public static String getRequestWithId(String act, String id, String device) {
        // The id is wrapped in parameters and placed before the device element, whereas the offset
        // builder puts parameters after device.
        String req = "<" + TAG_REQUEST + ">";
        req += "<" + TAG_ACTION + ">" + act + "</" + TAG_ACTION + ">";
        req += "<" + TAG_TAG + ">" + Constants.APPL_TAG + "</" + TAG_TAG + ">";
        req += "<" + TAG_LANGUAGE + ">" + WallpapersHD.languageCode + "</" + TAG_LANGUAGE + ">";
        req += "<" + TAG_COUNTRY + ">" + WallpapersHD.countryCode + "</" + TAG_COUNTRY + ">";
        req += "<" + TAG_PARAMETERS + ">" + "<" + TAG_ID + ">" + id + "</" + TAG_ID + ">" + "</" + TAG_PARAMETERS + ">";
        if(device!=null) {
            req += "<" + TAG_DEVICE + ">" + device + "</" + TAG_DEVICE + ">";
        } else {
            req += "";
        }
        req += "<" + TAG_KEY + ">" + "YOUR_API_KEY" + "</" + TAG_KEY + ">";
        req += "</" + TAG_REQUEST + ">";
        return req;
    } //getRequestWithId

    //costruisce la stringa base per una richiesta con categoria
    public static String getRequestWithCategory(String act, String category, String device) {
        // Same layout as getRequestWithId, with a category element inside parameters instead of
        // id.
        String req = "<" + TAG_REQUEST + ">";
        req += "<" + TAG_ACTION + ">" + act + "</" + TAG_ACTION + ">";
        req += "<" + TAG_TAG + ">" + Constants.APPL_TAG + "</" + TAG_TAG + ">";
        req += "<" + TAG_LANGUAGE + ">" + WallpapersHD.languageCode + "</" + TAG_LANGUAGE + ">";
        req += "<" + TAG_COUNTRY + ">" + WallpapersHD.countryCode + "</" + TAG_COUNTRY + ">";
        req += "<" + TAG_PARAMETERS + ">" + "<" + TAG_CATEGORY + ">" + category + "</" + TAG_CATEGORY + ">" + "</" + TAG_PARAMETERS + ">";
        if(device!=null) {
            req += "<" + TAG_DEVICE + ">" + device + "</" + TAG_DEVICE + ">";
        } else {
            req += "";
        }
        req += "<" + TAG_KEY + ">" + "YOUR_API_KEY" + "</" + TAG_KEY + ">";
        req += "</" + TAG_REQUEST + ">";
        return req;
    } //getRequestWithCategory


    //costruisce la stringa base per una richiesta con offset
    public static String getRequestWithOffsetAndCategory(String act,String offset,String category,String device){

        // Order here is action, tag, lang, from, offset, optional device, parameters, key. The
        // parameters element is always emitted and is empty when category is null, so offset "20"
        // with no category gives <offset>20</offset> and later <parameters></parameters>.
        String req = "<" + TAG_REQUEST + ">";
        req+="<" + TAG_ACTION + ">"+act+"</" + TAG_ACTION + ">";
        req += "<" + TAG_TAG + ">" + Constants.APPL_TAG + "</" + TAG_TAG + ">";
        req += "<" + TAG_LANGUAGE + ">" + WallpapersHD.languageCode + "</" + TAG_LANGUAGE + ">";
        req += "<" + TAG_COUNTRY + ">" + WallpapersHD.countryCode + "</" + TAG_COUNTRY + ">";
        req+="<" + TAG_OFFSET + ">"+offset+"</" + TAG_OFFSET + ">";
        if(device!=null) {
            req += "<" + TAG_DEVICE + ">" + device + "</" + TAG_DEVICE + ">";
        } else {
            req += "";
        }
        req+="<"+TAG_PARAMETERS+">"+
                (category==null?
                        "":
                        ("<"+TAG_CATEGORY+">" + category + "</" + TAG_CATEGORY+">"))+
                "</" + TAG_PARAMETERS + ">";
        req+="<" + TAG_KEY + ">" + "YOUR_API_KEY" + "</" + TAG_KEY + ">";
        req+="</" + TAG_REQUEST + ">";

        return req;
    }

    /**
     * Delegates with a null category, so the request still carries an empty parameters element.
     */
    public static String getRequestWithOffset(String act,String offset, String device) {
        return getRequestWithOffsetAndCategory(act,offset,null, device);
    }

    //costruisce la stringa base per una richiesta news
    public static String getRequestWithPlatformAndSince(String act,String device,String since) {
        // News requests add platform, since and the application id from Constants.ID_APPLICAZIONE
        // after the key. since is inserted as given, and null becomes the text null.
        String req = "<" + TAG_REQUEST + ">";
        req += "<" + TAG_ACTION + ">" + act + "</" + TAG_ACTION + ">";
        req += "<" + TAG_TAG + ">" + Constants.APPL_TAG + "</" + TAG_TAG + ">";
        req += "<" + TAG_LANGUAGE + ">" + WallpapersHD.languageCode + "</" + TAG_LANGUAGE + ">";
        req += "<" + TAG_COUNTRY + ">" + WallpapersHD.countryCode + "</" + TAG_COUNTRY + ">";
        if(device!=null) {
            req += "<" + TAG_DEVICE + ">" + device + "</" + TAG_DEVICE + ">";
        } else {
            req += "";
        }
        req += "<" + TAG_KEY + ">" + "YOUR_API_KEY" + "</" + TAG_KEY + ">";
        req += "<" + TAG_PLATFORM + ">" + Constants.PLATFORM + "</" + TAG_PLATFORM + ">";
        req += "<" + TAG_SINCE + ">" + since + "</" + TAG_SINCE + ">";
        req += "<" + TAG_APPNAME + ">" + Constants.ID_APPLICAZIONE + "</" + TAG_APPNAME + ">";
        req += "</" + TAG_REQUEST + ">";
        return req;
    } //getRequestWithPlatformAndSince


    //effettua una richiesta basica: parametri action e tag=1
    private void basicLoad(String act,String device) {
        // currentAction must be set before the loader starts, because xmlCB reads it when the
        // reply arrives to choose the parser and the callback.
        this.currentAction = act;
        // A loader that is still alive belongs to an earlier request. It is aborted before being
        // replaced because currentAction can name only one action at a time.
        if (xmlLoader != null && xmlLoader.isAlive()) {
            xmlLoader.abort();
        }
        // Each request gets a fresh xmlCB bound to this manager. The field keeps the newest loader
        // so that the next load can abort it.
        xmlLoader = new XmlLoader(Constants.SERVICE_URL,getBasicRequest(act, device),new xmlCB(this));
        xmlLoader.start();
    } //basicLoad

    //effettua una richiesta basica: parametri action e tag=1, platform
    private void loadWithPlatform(String act,String device) {
        // Same sequence as basicLoad, using the platform request builder.
        this.currentAction = act;
        if (xmlLoader != null && xmlLoader.isAlive()) {
            xmlLoader.abort();
        }
        xmlLoader = new XmlLoader(Constants.SERVICE_URL, getRequestWithPlatform(act, device), new xmlCB(this));
        xmlLoader.start();
    } //loadWithPlatform

    //effettua una richiesta basica: parametri action e tag=1, platform, cpcodes, nexec
    private void loadWithPlatformAndCPCodes(String act,String device,String cpCodes,int nexec) {
        // Same sequence, sending cpCodes and nexec through getRequestWithPlatformAndCPCodes.
        this.currentAction = act;
        if (xmlLoader != null && xmlLoader.isAlive()) {
            xmlLoader.abort();
        }
        xmlLoader = new XmlLoader(Constants.SERVICE_URL, getRequestWithPlatformAndCPCodes(act, device, cpCodes, nexec), new xmlCB(this));
        xmlLoader.start();
    } //loadWithPlatformAndCPCodes

    //effettua una richiesta basica: parametri action e tag=1
    private void loadWithPlatformNews(String act,String device,String since) {
        this.currentAction = act;
        if (xmlLoader != null && xmlLoader.isAlive()) {
            xmlLoader.abort();
        }
        // Unlike the other loaders, news requests go to Constants.SERVICE_URL_NEWS instead of
        // SERVICE_URL.
        xmlLoader = new XmlLoader(Constants.SERVICE_URL_NEWS, getRequestWithPlatformAndSince(act, device, since), new xmlCB(this));
        xmlLoader.start();
    } //loadWithPlatformNews

    //effettua una richiesta basica: parametri action e tag=2
    private void strangeLoad(String act,String device) {
        // Same sequence with the request from getStrangeRequest. The reply is dispatched by action
        // name alone, so it is parsed exactly like the basic request with the same action.
        this.currentAction = act;
        if (xmlLoader != null && xmlLoader.isAlive()) {
            xmlLoader.abort();
        }
        xmlLoader = new XmlLoader(Constants.SERVICE_URL,getStrangeRequest(act, device),new xmlCB(this));
        xmlLoader.start();
    } //strangeLoad


    //effettua una richiesta con id
    private void loadWithId(String act, String id, String device) {
        // Same sequence with the id request; offset keeps whatever value it had before.
        this.currentAction = act;
        if (xmlLoader != null && xmlLoader.isAlive()) {
            xmlLoader.abort();
        }
        xmlLoader = new XmlLoader(Constants.SERVICE_URL, getRequestWithId(act, id, device), new xmlCB(this));
        xmlLoader.start();
    } //loadWithId

    //effettua una richiesta con id
    private void loadWithId(String act,String id) {
        // Delegates with a null device, so the request has no device element.
        loadWithId(act,id,null);
    } //loadWithId

    //effettua una richiesta con categoria
    private void loadWithCategory(String act,String category, String device) {
        this.currentAction = act;
        if (xmlLoader != null && xmlLoader.isAlive()) {
            xmlLoader.abort();
        }
        // The category request is parsed by whatever parser matches act, so this helper adds no
        // parsing of its own.
        xmlLoader = new XmlLoader(Constants.SERVICE_URL, getRequestWithCategory(act, category, device), new xmlCB(this));
        xmlLoader.start();
    } //loadWithCategory


    //effettua una richiesta basica: parametri action e tag=1 e offset
    private void loadWithOffsetAndCategory(String act,String offset,String category,String device) {
        this.currentAction = act;
        // Only this loader updates offset. It is stored so that notifyListeners can return it with
        // the quick id it answers, and other loads leave the previous value in place.
        this.offset=offset;
        if (xmlLoader != null && xmlLoader.isAlive()) {
            xmlLoader.abort();
        }
        // Both branches end in getRequestWithOffsetAndCategory, because getRequestWithOffset
        // passes a null category, so the request is the same either way.
        if(category==null)
            xmlLoader = new XmlLoader(Constants.SERVICE_URL,getRequestWithOffset(act,offset, device),new xmlCB(this));
        else
            xmlLoader = new XmlLoader(Constants.SERVICE_URL,getRequestWithOffsetAndCategory(act,offset,category, device),new xmlCB(this));
        xmlLoader.start();
    } //loadWithOffsetAndCategory


    //interfacce dei vari tipi di richiesta

    public void loadMessages() {
        // No public loader returns a result. Each sends one action, and the answer arrives later
        // through the listener callback that matches that action.
        loadWithPlatform(ACT_MESSAGES,null);
    } //loadMessages

    public void loadCrossPromotion(String cpCodes,int nexec) {
        // cpCodes and nexec are sent as given, and the reply is read by parseCrossPromotion as up
        // to five positional strings.
        loadWithPlatformAndCPCodes(ACT_CROSS_PROMOTION,null,cpCodes,nexec);
    } //loadCrossPromotion

    public void loadCategories() {
        basicLoad(ACT_CATEGORIES,null);
    } //loadCategories

    /**
     * Sends the same Categories action as loadCategories but with the other tag value. Both
     * replies go through parseCategories and onCategoriesReceived.
     */
    public void loadStrangeCategories() {
        strangeLoad(ACT_CATEGORIES,null);
    }//loadStrangeCategories

    public void loadRecentPageNum(String device) {
        basicLoad(ACT_RECENT_PAGE_NUM, device);
    } //loadRecentPageNum

    /**
     * The Recents reply matches no branch in xmlCB or in notifyListeners, so no listener callback
     * follows this load.
     */
    public void loadRecents(String device) {
        basicLoad(ACT_RECENTS, device);
    } //loadRecents

    public void loadPopularPageNum(String device) {
        basicLoad(ACT_POPULAR_PAGE_NUM, device);
    } //loadPopularPageNum

    /**
     * Sends the PopularPageNum action with a category parameter. The reply is therefore parsed by
     * parsePopularPageNumResult and delivered through onPopularPageNumResultReceived, the same
     * callback that loadPopularPageNum uses.
     */
    public void loadCategoryPageNum(String category, String device) {
        loadWithCategory(ACT_POPULAR_PAGE_NUM,category, device);
    } //loadCategoryPageNum

    /**
     * Both detail-id loads arrive at onQuickIdResultReceived. The stored offset is echoed back,
     * but the callback does not say which action produced the reply.
     */
    public void loadDetailId(String offset,String category,String device) {
        loadWithOffsetAndCategory(ACT_QUICK_ID,offset,category, device);
    } //loadDetailId

    public void loadRecentDetailId(String offset,String category,String device) {
        loadWithOffsetAndCategory(ACT_RECENT_QUICK_ID,offset,category, device);
    } //loadRecentDetailId

    /**
     * Sends Info with the image id and no device, and parseImageInfo answers with the owner name
     * followed by the link.
     */
    public void imageInfo(String id) {
        loadWithId(ACT_INFO,id);
    } //imageInfo

    public void loadMoreGames() {
        loadWithPlatform(ACT_MOREGAMES,null);
    } //loadMoreGames

    /**
     * MoreGamesHP uses the same request as MoreGames but its own parser, which builds each entry
     * with MoreGame.newBigInstance.
     */
    public void loadMoreGamesHP() {
        loadWithPlatform(ACT_MOREGAMESHP,null);
    } //loadMoreGamesHP

    /**
     * since is passed unchanged into the since element of the news request.
     */
    public void loadNews(String since) {
        loadWithPlatformNews(ACT_NEWS,null,since);
    } //loadNews

    public void loadNewsCount(String since) {
        loadWithPlatformNews(ACT_NEWS_COUNT,null,since);
    } //loadNewsCount




    //classi interne che notificano
    public class xmlCB implements XmlLoader.XmlCallback {
        /**
         * Holds the manager explicitly. Each load creates a new instance, but every instance reads
         * the manager's current action at reply time, not the action its own request was sent
         * with.
         */
        private CommManager class_instance;
        public xmlCB(CommManager cm) {
            class_instance = cm;
        } //COSTRUTTORE

        @Override
        public void onXmlReceived(String txt, Document doc) {
            // A null document ends handling here, and no listener is notified.
            if (doc != null) {
                // normalize merges adjacent text nodes and drops empty ones, so
                // getFirstChild().getNodeValue() in the positional parsers returns a whole text
                // value.
                doc.normalize();
                // The branch order must agree with notifyListeners: the action picks the parser
                // here and the callback there, and that callback expects the parser's element
                // type. RecentPageNum reuses the popular-page parser because both replies are a
                // pages root with a num attribute.
                if (class_instance.isActCategories())
                    class_instance.notifyListeners(class_instance.parseCategories(txt, doc));
                else if (class_instance.isActMoreGames())
                    class_instance.notifyListeners(class_instance.parseMoreGames(txt, doc));
                else if (class_instance.isActMoreGamesHP())
                    class_instance.notifyListeners(class_instance.parseMoreGamesHP(txt, doc));
                else if (class_instance.isActInfo())
                    class_instance.notifyListeners(class_instance.parseImageInfo(txt, doc));
                else if (class_instance.isActPopularPageNum())
                    class_instance.notifyListeners(class_instance.parsePopularPageNumResult(txt, doc));
                else if (class_instance.isActRecentPageNum())
                    class_instance.notifyListeners(class_instance.parsePopularPageNumResult(txt, doc));
                else if ((class_instance.isActQuickId()) || (class_instance.isActRecentQuickId()))
                    class_instance.notifyListeners(class_instance.parseQuickIdResult(txt, doc));
                else if (class_instance.isActMessages())
                    class_instance.notifyListeners(class_instance.parseMessages(txt, doc));
                else if (class_instance.isActCrossPromotion())
                    class_instance.notifyListeners(class_instance.parseCrossPromotion(txt, doc));
                else if (class_instance.isActNews())
                    class_instance.notifyListeners(class_instance.parseNews(txt, doc));
                else if (class_instance.isActNewsCount())
                    class_instance.notifyListeners(class_instance.parseNewsCount(txt, doc));
            }
        } //onXmlReceived
    } //CLASSE xmlCB





    //chiamata dal parser X all'azione Messages
    Vector<String> parseMessages(String txt,Document doc) {

        // Reads the root's children strictly by position: code first, then text, link and title. A
        // missing or differently named child makes every later check compare the wrong node. For
        // the children [code, link, title] the result is only the code value, because link sits
        // where text is expected and title where link is expected.
        Vector<String> v = new Vector<String>();
        Element element = doc.getDocumentElement();
        Node node = element.getFirstChild();

        if (node == null) return v;
        // If the first child is not code, the vector stays empty even when the other elements
        // exist.
        if (!TAG_CODE.equals(node.getNodeName())) return v;
        // An element with no child node adds nothing, so later values shift down. [empty code,
        // text, link, title] gives three strings, the same size as a reply missing its title.
        if (node.getFirstChild()!=null)
            v.addElement(node.getFirstChild().getNodeValue());

        node = node.getNextSibling();
        if ((node!= null) && TAG_TEXT.equals(node.getNodeName()) && (node.getFirstChild()!=null))
            v.addElement(node.getFirstChild().getNodeValue());

        // The walk stops once the siblings run out, because calling getNextSibling on null would
        // throw.
        if (node == null) return v;
        node = node.getNextSibling();
        if ( (node != null) && TAG_LINK.equals(node.getNodeName()) && (node.getFirstChild()!=null))
            v.addElement(node.getFirstChild().getNodeValue());

        if (node == null) return v;
        node = node.getNextSibling();
        if ((node != null) && TAG_TITLE.equals(node.getNodeName()) && (node.getFirstChild()!=null))
            v.addElement(node.getFirstChild().getNodeValue());

        return v;
    } //parseMessages

    //chiamata dal parser X all'azione CrossPromotion
    Vector<String> parseCrossPromotion(String txt,Document doc) {

        // Same positional walk as parseMessages with a fifth icon element, so a complete reply
        // yields five strings: code, text, link, title, icon.
        Vector<String> v = new Vector<String>();
        Element element = doc.getDocumentElement();
        Node node = element.getFirstChild();

        if (node == null) return v;
        if (!TAG_CODE.equals(node.getNodeName())) return v;
        if (node.getFirstChild()!=null)
            v.addElement(node.getFirstChild().getNodeValue());

        node = node.getNextSibling();
        if ((node!= null) && TAG_TEXT.equals(node.getNodeName()) && (node.getFirstChild()!=null))
            v.addElement(node.getFirstChild().getNodeValue());

        if (node == null) return v;
        node = node.getNextSibling();
        if ( (node != null) && TAG_LINK.equals(node.getNodeName()) && (node.getFirstChild()!=null))
            v.addElement(node.getFirstChild().getNodeValue());

        if (node == null) return v;
        node = node.getNextSibling();
        if ((node != null) && TAG_TITLE.equals(node.getNodeName()) && (node.getFirstChild()!=null))
            v.addElement(node.getFirstChild().getNodeValue());

        if (node == null) return v;
        node = node.getNextSibling();
        if ((node != null) && TAG_ICON.equals(node.getNodeName()) && (node.getFirstChild()!=null))
            v.addElement(node.getFirstChild().getNodeValue());

        return v;
    } //parseCrossPromotion

    //chiamata dal parser X all'azione Categories
    private Vector<Category> parseCategories(String txt,Document doc) {
        // Unlike the positional parsers, this scans every root child and keeps only category
        // elements, so whitespace or other nodes in between are skipped. Entries for which
        // Category.newInstance returns null are dropped.
        Vector<Category> categories = new Vector<Category>();

        Element root = doc.getDocumentElement();
        NodeList rootNodes = root.getChildNodes();

        int rootCount = rootNodes.getLength();
        for (int i = 0; i < rootCount; i++) {
            Node node = rootNodes.item(i);
            if (TAG_CATEGORY.equals(node.getNodeName())) {
                Category category = Category.newInstance(node);
                if (category!=null) {
                    categories.addElement(category);
                }
            } //is category tag
        } //for each node in root

        return categories;
    } //parseCategories

    //chiamata dal parser X all'azione MoreGames
    private Vector<MoreGame> parseMoreGames(String txt,Document doc) {
        // Same scan for moregame elements, building each entry with MoreGame.newInstance.
        Vector<MoreGame> moreGames = new Vector<MoreGame>();

        Element root = doc.getDocumentElement();
        NodeList rootNodes = root.getChildNodes();

        int rootCount = rootNodes.getLength();
        for (int i = 0; i < rootCount; i++) {
            Node node = rootNodes.item(i);
            if (TAG_MOREGAMES.equals(node.getNodeName())) {
                MoreGame moreGame = MoreGame.newInstance(node);
                if (moreGame!=null) {
                    moreGames.addElement(moreGame);
                }
            } //is moreGame tag
        } //for each node in root

        return moreGames;
    } //parseMoreGames

    //chiamata dal parser X all'azione MoreGamesHP
    private Vector<MoreGame> parseMoreGamesHP(String txt,Document doc) {
        // Same scan, but each entry is built with MoreGame.newBigInstance.
        Vector<MoreGame> moreGames = new Vector<MoreGame>();

        Element root = doc.getDocumentElement();
        NodeList rootNodes = root.getChildNodes();

        int rootCount = rootNodes.getLength();
        for (int i = 0; i < rootCount; i++) {
            Node node = rootNodes.item(i);
            if (TAG_MOREGAMES.equals(node.getNodeName())) {
                MoreGame moreGame = MoreGame.newBigInstance(node);
                if (moreGame!=null) {
                    moreGames.addElement(moreGame);
                }
            } //is moreGame tag
        } //for each node in root

        return moreGames;
    } //parseMoreGamesHP

    //chiamata dal parser X all'azione News
    private Vector<News> parseNews(String txt,Document doc) {
        // Same scan for new elements, built by News.newInstance; a root without such children
        // gives an empty vector.
        Vector<News> news = new Vector<News>();

        Element root = doc.getDocumentElement();
        NodeList rootNodes = root.getChildNodes();

        int rootCount = rootNodes.getLength();
        for (int i = 0; i < rootCount; i++) {
            Node node = rootNodes.item(i);
            if (TAG_NEWS.equals(node.getNodeName())) {
                News n = News.newInstance(node);
                if (n!=null) {
                    news.addElement(n);
                }
            } //is news tag
        } //for each node in root

        return news;
    } //parseNews

    //chiamata dal parser X all'azione NewsCount
    private Vector<Integer> parseNewsCount(String txt,Document doc) {
        // Returns a one-element vector whose status code comes from the count element and from
        // comparing the server version with the installed one.
        Vector<Integer> news = new Vector<Integer>();
        // "?" marks a version that was not found. It stays when no versione element arrives or the
        // package lookup fails.
        String appServer="?";
        String appCurrent="?";

        Element root = doc.getDocumentElement();
        NodeList rootNodes = root.getChildNodes();
        int nNews=0;
        int rootCount = rootNodes.getLength();
        for (int i = 0; i < rootCount; i++) {
            Node node = rootNodes.item(i);
            Log.d("parseNewsCount", node.getNodeName());
            if (TAG_COUNT.equals(node.getNodeName())) {
                // The value attribute must be present and numeric, because getNamedItem returns
                // null when it is absent and parseInt throws NumberFormatException on text such as
                // "x". A later count element overwrites an earlier one.
                nNews= Integer.parseInt(node.getAttributes().getNamedItem(ATTR_VALUE).getNodeValue());
                Log.d("parseNewsCount", " nNews " + nNews);
            } else if(TAG_VERSION.equals(node.getNodeName())){
                // The installed version is read only when a versione element is present, so
                // without one both values stay "?".
                appServer=new String(node.getAttributes().getNamedItem(ATTR_VALUE).getNodeValue());
                try{
                    String packageName = context.getPackageName();
                    appCurrent = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
                }catch (Exception e){
                    Log.d("parseNewsCount","exception "+e);
                    appCurrent="?";
                }
            }//is count or version tag
        } //for each node in root

        //salvo la versione dal server
        Constants.appServerVersion = appServer;

        //versione app inferiore a quella del server (novità << NEW >>) e file di blocco news assente
        if((appCurrent.compareTo(appServer)<0) && (!Utility.readNewsLockFile())) {
            news.addElement(Integer.valueOf(2));
        }else if(nNews>0) {
            news.addElement(Integer.valueOf(1));
        }else {
            news.addElement(Integer.valueOf(0));
        }

        return news;
    } //parseNewsCount

    //chiamata dal parser X all'azione SearchResult
    Vector<String> parseSearchResult(String txt,Document doc) {
        // Collects the id attribute of every i element under the root and skips i elements without
        // one. Ids stay strings, in document order.
        Vector<String> v = new Vector<String>();
        Element root = doc.getDocumentElement();
        NodeList rootNodes = root.getChildNodes();
        Node node;
        int rootCount = rootNodes.getLength();

        for (int i = 0; i < rootCount; i++) {
            node = rootNodes.item(i);
            if (TAG_ITEM.equals(node.getNodeName())) {
                if( (node.getAttributes()!=null) && (node.getAttributes().getNamedItem(ATTR_ID)!=null))
                    v.addElement( node.getAttributes().getNamedItem(ATTR_ID).getNodeValue() );
            }
        }

        return v;
    } //parseSearchResult

    //chiamata dal parser X all'azione ImageInfo
    Vector<String> parseImageInfo(String txt,Document doc) {
        // Expects owner_name as the root's first child, directly followed by link. If the first
        // child is anything else, the vector is empty, and a complete reply gives [owner name,
        // link].
        Vector<String> v = new Vector<String>();

        Element element = doc.getDocumentElement();
        Node node = element.getFirstChild();

        if (TAG_OWNER_NAME.equals(node.getNodeName())) {
            if (node.getFirstChild()!=null)
                v.addElement(node.getFirstChild().getNodeValue());

            node = node.getNextSibling();
            if ((node!= null) && TAG_LINK.equals(node.getNodeName()) && (node.getFirstChild()!=null))
                v.addElement(node.getFirstChild().getNodeValue());
        }

        return v;
    } //parseImageInfo


    //chiamata dal parser X all'azione quickId
    Vector<Integer> parseQuickIdResult(String txt,Document doc) {
        // Only the root's first child is examined. It must be an i element whose id parses as an
        // int, so <i id="4521"/> yields [4521], and any other first child leaves the vector empty.
        Vector<Integer> v = new Vector<Integer>();
        Element element = doc.getDocumentElement();
        Node node = element.getFirstChild();

        if ( (TAG_ITEM.equals(node.getNodeName())) && (node.getAttributes()!=null) && (node.getAttributes().getNamedItem(ATTR_ID)!=null)) {
            v.addElement( Integer.valueOf(Integer.parseInt( node.getAttributes().getNamedItem(ATTR_ID).getNodeValue() )) );
        }
        return v;
    } //parseQuickIdResult

    //chiamata dal parser X all'azione Download
    Vector<String> parseDownloadResult(String txt,Document doc) {
        return null;
    } //parseDownloadResult

    //chiamata dal parser X all'azione popularPageNum
    Vector<Integer> parsePopularPageNumResult(String txt,Document doc) {
        // The count sits on the root element itself, not on a child. A reply of <pages num="12"/>
        // yields [12], while a different root name or a missing num yields an empty vector.
        Vector<Integer> v = new Vector<Integer>();
        Element element = doc.getDocumentElement();
        Node node = element;

        if ( (TAG_PAGES.equals(node.getNodeName())) && (node.getAttributes()!=null) && (node.getAttributes().getNamedItem(ATTR_NUM)!=null)) {
            v.addElement(Integer.valueOf(Integer.parseInt(node.getAttributes().getNamedItem(ATTR_NUM).getNodeValue())));
        }
        return v;
    } //parsePopularPageNumResult



    //DA QUI IN POI SI EFFETTUANO I CONTROLLI DI CONFRONTO SULL'ACT CORRENTE
    private boolean isActMessages() {
        // Each check calls equals on the constant, so before the first load, when currentAction is
        // null, every check returns false.
        return (ACT_MESSAGES.equals(currentAction));
    } //isActMessages

    private boolean isActCrossPromotion() {
        return (ACT_CROSS_PROMOTION.equals(currentAction));
    } //isActCrossPromotion

    private boolean isActCategories() {
        return (ACT_CATEGORIES.equals(currentAction));
    } //isActCategories

    private boolean isActMoreGames() {
        return (ACT_MOREGAMES.equals(currentAction));
    } //isActMoreGames

    private boolean isActMoreGamesHP() {
        return (ACT_MOREGAMESHP.equals(currentAction));
    } //isActMoreGamesHP

    private boolean isActNews() {
        return (ACT_NEWS.equals(currentAction));
    } //isActNews

    private boolean isActNewsCount() {
        return (ACT_NEWS_COUNT.equals(currentAction));
    } //isActNewsCount

    private boolean isActRecentPageNum() {
        return (ACT_RECENT_PAGE_NUM.equals(currentAction));
    } //isActRecentPageNum

    private boolean isActPopularPageNum() {
        return (ACT_POPULAR_PAGE_NUM.equals(currentAction));
    } //isActPopularPageNum

    private boolean isActInfo() {
        return (ACT_INFO.equals(currentAction));
    } //isActInfo

    private boolean isActRecentQuickId() {
        return (ACT_RECENT_QUICK_ID.equals(currentAction));
    } //isActRecentQuickId

    private boolean isActQuickId() {
        return (ACT_QUICK_ID.equals(currentAction));
    } //isActQuickId
}
