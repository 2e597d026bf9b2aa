package sellerio.common.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import sellerio.common.util.internal.IOUtil;

class FileInfoTest
{
	@Test
	void localFile(@TempDir File dir) throws Exception {
		ServerMessage.useServer = false;
		File f = new File(dir, "a.rpt");
		f.createNewFile();
		assertTrue(new FileInfo(f.getPath()).exists());
		assertFalse(new FileInfo(new File(dir, "b.rpt").getPath()).exists());
	}

	/** The same request over the socket and the HTTP transport, against listeners on 127.0.0.1. */
	@Test
	void askServer() throws Exception {
		ServerSocket ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			try {
				for (int i = 0; i < 2; i++) {
					try (Socket s = ss.accept()) {
						s.setSoTimeout(5000);
						DataInputStream in = new DataInputStream(s.getInputStream());
						byte[] body = new byte[in.readInt()];
						in.readFully(body);
						s.getOutputStream().write(reply(body));
					}
				}
			} catch (IOException e) {;}
		});
		t.start();
		HttpServer hs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		hs.createContext("/", ex -> {
			byte[] r = reply(ex.getRequestBody().readAllBytes());
			ex.sendResponseHeaders(200, r.length);
			ex.getResponseBody().write(r);
			ex.close();
		});
		hs.start();
		try {
			ServerMessage.useServer = true;
			ServerMessage.setAddress("127.0.0.1");
			ServerMessage.setPortNumber(ss.getLocalPort());
			ServerMessage.setApplet(null);
			FileInfo info = new FileInfo("dir/x.rpt");
			assertTrue(info.exists());
			assertEquals("/srv/dir/x.rpt", info.getAbsolutePath());
			assertThrows(IllegalStateException.class, () -> new FileInfo("bad").exists());

			ServerMessage.setPortNumber(hs.getAddress().getPort());
			ServerMessage.useHttp();
			info = new FileInfo("dir/y.txt");
			assertFalse(info.exists());
			assertEquals("/srv/dir/y.txt", info.getAbsolutePath());
		} finally {
			ServerMessage.useSocket();
			ServerMessage.useServer = false;
			hs.stop(0);
			ss.close();
		}
	}

	/** Answers FILEINFO_SLAVE: a file exists when it ends with ".rpt"; "bad" gets an error. */
	static byte[] reply(byte[] request) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		String path = in.readShort() == ServerMessage.FILEINFO_SLAVE ? IOUtil.readString(in, true) : "bad";
		if (path.equals("bad")) {
			out.writeInt(ServerMessage.IOERROR);
			IOUtil.writeString(out, "no such service");
		} else {
			out.writeInt(ServerMessage.SUCCESS);
			out.writeBoolean(path.endsWith(".rpt"));
			IOUtil.writeString(out, "/srv/" + path);
		}
		return bos.toByteArray();
	}
}
