/*
 * Example: finds the printer stand-in (stubs/) on loopback, opens it over Wi-Fi on port 9100,
 * sends the test page and a converted image, then prints what was sent and received.
 * Run it with: mvn -B -q -Pexample test
 */
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.dorvinix.printerlib.DeviceInfo;
import com.dorvinix.printerlib.RemotePrinter;
import com.dorvinix.printerlib.VAR;
import com.dorvinix.printerlib.stubs.PrinterStandIn;
import com.dorvinix.printerlib.util.SplitStringUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrinterExample {

	@Test
	public void printOverWiFi() throws Exception {
		// Type 2 is PT_THERMAL by declaration order, and a supported printer checksums the
		// challenge bytes, so its answer to the type query matches; closing shuts its sockets.
		try (PrinterStandIn printer = new PrinterStandIn(2, true)) {
			printer.listen(9100);
			printer.answerDiscovery(new byte[] { 0x02, 0x00, 0x00, 0x00, (byte) 0x91, 0x00 }, "Printer-1");

			BlockingQueue<DeviceInfo> found = new LinkedBlockingQueue<>();
			RemotePrinter.getWifiPrinterIP(10, found::add);
			// poll gives null if no reply comes within ten seconds, and the next line would then
			// throw.
			DeviceInfo device = found.poll(10, TimeUnit.SECONDS);
			// One reply is enough, so the search is stopped here rather than left to run its full
			// time.
			RemotePrinter.cancelGetWifiPrinterIP();
			System.out.println("Found " + device.type + " at " + device.ip + ", mac " + device.mac);

			RemotePrinter remote = new RemotePrinter(VAR.TransType.TRANS_WIFI, device.ip + ":9100");
			if (!remote.open())
				throw new IllegalStateException("open failed, error 0x" + Integer.toHexString(remote.getLastErrorCode()));
			System.out.println("Printer type: " + remote.getPrinterType());

			ByteArrayOutputStream page = new ByteArrayOutputStream();
			SplitStringUtil.GetPrintTestData(new DataOutputStream(page));
			Bitmap logo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			logo.eraseColor(Color.WHITE);
			new Canvas(logo).drawCircle(32, 24, 20, new Paint());
			// The conversion depends on the type the printer reported when asked above.
			byte[] image = RemotePrinter.ConvertImage(remote.getPrinterType(), logo);

			int sent = remote.sendData(page.toByteArray()) + remote.sendData(image);
			remote.close();
			System.out.println("Bytes sent: " + sent + " (test page " + page.size() + ", image " + image.length + ")");
			// awaitPrinted returns whatever arrived after five seconds, even if fewer bytes than
			// sent.
			System.out.println("Bytes the printer received: " + printer.awaitPrinted(sent).length);
		}
	}
}
