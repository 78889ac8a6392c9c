// Stand-in for a library's unchecked exception, which is not served: SchemaDownloader catches it.
package org.apache.a.a.a;

public class ab extends RuntimeException {
}
