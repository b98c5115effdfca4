package eu.prideno.wwwsrv;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/** The files a Gx page may include: sources (layouts, fragments), public files and compiled bundles */
public interface DocumentStreamProvider {

    InputStream getSrcStream(String innerPath) throws IOException;

    InputStream getPubStream(String innerPath) throws IOException;

    InputStream getCompiledStream(String innerPath) throws IOException;

    List<String> compileList(String resource);

    /** The provider serving the given address prefix, or null */
    DocumentStreamProvider getCompatibleStreamProvider(String address);
}
