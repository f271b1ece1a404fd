/*
 * Stand-in for java.util.jar.Pack200, which Java 14 removed. IzPack 4.3.5's compiler creates a
 * packer even when no pack200 compression is asked for; install.xml asks for none, so pack()
 * refuses. The build compiles it with --patch-module java.base and runs the compiler with it.
 */
package java.util.jar;

import java.io.IOException;
import java.io.OutputStream;
import java.util.SortedMap;
import java.util.TreeMap;

public abstract class Pack200 {

    private Pack200() {
    }

    public static Packer newPacker() {
        final SortedMap<String, String> properties = new TreeMap<String, String>();
        return new Packer() {
            public SortedMap<String, String> properties() {
                return properties;
            }

            public void pack(JarFile in, OutputStream out) throws IOException {
                throw new IOException("pack200 compression is not available");
            }
        };
    }

    public interface Packer {
        SortedMap<String, String> properties();

        void pack(JarFile in, OutputStream out) throws IOException;
    }
}
