package eu.prideno.wwwsrv;

import eu.prideno.common.utils.StringUtils;

/** Encodings of the !url modifier of Gx values */
public enum GxEncode {
    URL;

    public String encode(String value) {
        return StringUtils.encodeUrl(value);
    }
}
