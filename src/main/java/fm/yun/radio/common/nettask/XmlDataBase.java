/*
 * Defines the contract for response parsers: each returns a SAX ContentHandler rooted at the yunfm
 * element. XmlBasicStatus is a ready-made parser for replies whose only value is yunfm/status, a
 * direct child of the root.
 */
package fm.yun.radio.common.nettask;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;

import org.xml.sax.ContentHandler;

public interface XmlDataBase<T> {

    static final String kRoot = "yunfm";
    static final String kStatus = "status";
    public ContentHandler getRootContentHandler();
    
    public class XmlBasicStatus implements XmlDataBase<Integer> {
        /**
         * Stays 0 until a status element is parsed, so a reply without one reads as 0.
         */
        int  mResult;
        
        public Integer getResult() {
            return mResult;
        }

        @Override
        public ContentHandler getRootContentHandler() {
            RootElement root = new RootElement(kRoot);
            Element statusElement = root.getChild(kStatus);
            statusElement.setEndTextElementListener(
                    new EndTextElementListener() {
                        public void end(String text) {
                            // Non-numeric text makes Integer.valueOf throw NumberFormatException
                            // and leaves mResult unchanged.
                            mResult = Integer.valueOf(text);
                        }
                    });
            
            return root.getContentHandler();
        }
    }
    


}
