// Starts the stand-in servers (MRIM, ICQ, HTTP) on 127.0.0.1 and then the program in MicroEmulator's
// window: the run command of the README (`mvn -q test-compile exec:exec@run`, pom.xml).
// Argument: the project directory. The program's sprite sheets must be in java.base (pom.xml passes
// --patch-module java.base=target/boot); MicroEmulator keeps the record stores between runs.
package stubs;

import java.io.File;

public class Servers {
    public static void main(String[] a) throws Exception {
        File base = new File(a.length > 0 ? a[0] : ".");
        File data = new File(base, "stubs/data");
        MrimServer mrim = new MrimServer(12042, 12043, data);
        mrim.start();
        new IcqServer(5190, 15191, data).start();
        WebServer web = new WebServer(18080, data);
        web.mail.mrim = mrim;
        mrim.mail = web.mail;
        web.start();
        org.microemu.app.Main.main(new String[] {"--quit", "--device", "org/microemu/device/default/noalpha.xml", "--appclassloader", "system",
                "--propertiesjad", new File(base, "src/main/jad/unnamed.jad").getPath(), "main.Midlet"});
    }
}
