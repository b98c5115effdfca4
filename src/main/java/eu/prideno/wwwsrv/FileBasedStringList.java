package eu.prideno.wwwsrv;

import eu.prideno.common.files.StringList;

/** The lines of an included template file */
public class FileBasedStringList extends StringList {
}
