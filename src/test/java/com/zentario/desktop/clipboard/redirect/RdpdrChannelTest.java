package com.zentario.desktop.clipboard.redirect;

import static com.zentario.desktop.clipboard.redirect.ChannelTestSession.bytes;
import static com.zentario.desktop.clipboard.redirect.ChannelTestSession.receive;
import static com.zentario.desktop.clipboard.redirect.ChannelTestSession.s;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentario.desktop.api.vo.DataStorageInfo;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.disk2.LocalFileService;
import com.zentario.files.disk.SessionDisk;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Drive redirection through the rdpdr channel with the PDUs of MS-RDPEFS: the announce and
 * capability exchange, the session disk announced as a drive, and I/O requests served from it
 * (DiskIrpHandler over the session disk, or FileIrpHandler over the storage folder without one).
 */
class RdpdrChannelTest {
	static final short CORE = 0x4472;

	@TempDir
	Path dir;

	ChannelTestSession session;

	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void driveServedFromSessionDiskOrFolder(boolean sessionDisk) throws Exception {
		Files.write(dir.resolve("hello.txt"), "hello drive".getBytes(StandardCharsets.US_ASCII));
		LocalFileService files = new LocalFileService(Collections.singletonMap(SessionDisk.DiskParam.BASE_PATH, dir.toString()));
		files.setDiskQuota(SessionDisk.DiskQuota.MAX_CAPACITY, 1L << 30);
		files.setDiskQuota(SessionDisk.DiskQuota.USED_CAPACITY, 0L);
		SessionDisk disk = (SessionDisk) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { SessionDisk.class },
				(proxy, method, args) -> "getCFSService".equals(method.getName()) ? files : null);
		RdpdrChannel channel = driveChannel(dir, sessionDisk ? disk : null);

		// Server Announce: Client Announce Reply with the proposed client id, and the client name
		receive(channel, bytes(CORE, s(0x496E), s(1), s(12), 7));
		assertArrayEquals(bytes(CORE, s(0x4343), s(1), s(10), 7), take(0x4343));
		assertArrayEquals(bytes(CORE, s(0x434E), 1, 0, 20, "DESKAGENT\0"), take(0x434E));

		// Server Core Capability: the five capability sets, and the drive announced as device 100
		receive(channel, bytes(CORE, s(0x5350), s(1), s(0), s(1), s(8), 2));
		assertArrayEquals(bytes(CORE, s(0x4350), s(5), s(0)), Arrays.copyOf(take(0x4350), 8));
		byte[] name = { 'D', 'I', 'S', 'K', 0, 0, 0, 0 };
		assertArrayEquals(bytes(CORE, s(0x4441), 1, 8, 100, name, 0), take(0x4441));

		// Client ID Confirm and User Logged On need no answer but the device list again
		receive(channel, bytes(CORE, s(0x4343), s(1), s(12), 7));
		receive(channel, bytes(CORE, s(0x554C)));
		session.sent.clear();

		// IRP_MJ_CREATE of an existing file (FILE_OPEN): file id 1
		receive(channel, irp(0, 1, 0, 0, 0x80000000, 0, 0, 0, 7, 1, 0x40, 22, "\\hello.txt\0"));
		assertArrayEquals(bytes(CORE, s(0x4943), 100, 1, 0, 1, new byte[1]), completion());

		// IRP_MJ_READ of 64 bytes from 0 gives the 11 bytes of the file
		receive(channel, irp(1, 2, 3, 0, 64, 0, 0, new byte[20]));
		assertArrayEquals(bytes(CORE, s(0x4943), 100, 2, 0, 11, "hello drive".getBytes(StandardCharsets.US_ASCII)), completion());

		// A missing file: STATUS_NO_SUCH_FILE
		receive(channel, irp(0, 3, 0, 0, 0x80000000, 0, 0, 0, 7, 1, 0x40, 18, "\\nofile\0\0"));
		assertArrayEquals(bytes(CORE, s(0x4943), 100, 3, 0xC000000F, 0, new byte[1]), completion());

		// The root opened as a directory (ids are not reused), then IRP_MJ_DIRECTORY_CONTROL / IRP_MN_QUERY_DIRECTORY
		receive(channel, irp(0, 4, 0, 0, 0x80000000, 0, 0, 0, 7, 1, 1, 0));
		assertArrayEquals(bytes(CORE, s(0x4943), 100, 4, 0, 3, new byte[1]), completion());
		receive(channel, irp(3, 5, 12, 1, 12, new byte[] { 1 }, 6, new byte[23], "\\*\0"));
		assertArrayEquals(bytes(CORE, s(0x4943), 100, 5, 0, 32, 0, 0, 20, "hello.txt\0"), completion());
		// a star may stand for no character
		receive(channel, irp(3, 6, 12, 1, 12, new byte[] { 1 }, 24, new byte[23], "\\hello*.txt\0"));
		assertArrayEquals(bytes(CORE, s(0x4943), 100, 6, 0, 32, 0, 0, 20, "hello.txt\0"), completion());
	}

	/** A drive whose local folder is missing answers a request with an error status. */
	@Test
	void missingFolderAnswersWithErrorStatus() throws Exception {
		RdpdrChannel channel = driveChannel(dir.resolve("missing"), null);
		// IRP_MJ_CREATE of a new file (FILE_OVERWRITE_IF)
		receive(channel, irp(0, 1, 0, 0, 0x40000000, 0, 0, 0, 7, 5, 0x40, 18, "\\new.txt\0"));
		assertArrayEquals(bytes(CORE, s(0x4943), 100, 1, 0xC0000001, new byte[5]), completion());
	}

	/** A write to an existing file opened for writing changes only the bytes it writes. */
	@Test
	void writeKeepsTheRestOfAnExistingFile() throws Exception {
		Files.write(dir.resolve("hello.txt"), "hello drive".getBytes(StandardCharsets.US_ASCII));
		RdpdrChannel channel = driveChannel(dir, null);
		// IRP_MJ_CREATE with GENERIC_WRITE and FILE_OPEN: file id 1, then IRP_MJ_WRITE of one byte at 0
		receive(channel, irp(0, 1, 0, 0, 0x40000000, 0, 0, 0, 7, 1, 0x40, 22, "\\hello.txt\0"));
		assertArrayEquals(bytes(CORE, s(0x4943), 100, 1, 0, 1, new byte[1]), completion());
		receive(channel, irp(1, 2, 4, 0, 1, 0, 0, new byte[20], new byte[] { 'J' }));
		assertArrayEquals(bytes(CORE, s(0x4943), 100, 2, 0, 1, new byte[1]), completion());
		assertEquals("Jello drive", new String(Files.readAllBytes(dir.resolve("hello.txt")), StandardCharsets.US_ASCII));
	}

	/** A channel whose drive is the folder, or the session disk when one is given. */
	private RdpdrChannel driveChannel(Path folder, SessionDisk disk) {
		DataStorageInfo storage = new DataStorageInfo();
		storage.setSessionDisk(disk);
		storage.setBasePath(folder.toString());
		TransEnvironment environment = new TransEnvironment();
		environment.setMyStorageInfo(storage);
		session = new ChannelTestSession(environment);
		return session.register(new RdpdrChannel(session), 1005);
	}

	/**
	 * A native client's drive outside mode "rw": a create that would write is refused here with
	 * STATUS_ACCESS_DENIED, and neither forwarded to the client nor to the server.
	 */
	@Test
	void nativeDriveRefusesWritesOutsideReadWrite() throws Exception {
		TransEnvironment environment = new TransEnvironment();
		environment.setNativeUser(true);
		session = new ChannelTestSession(environment);
		RdpdrChannel channel = session.register(new RdpdrChannel(session), 1005);
		channel.setDriveMode("r");

		// IRP_MJ_CREATE with FILE_CREATE on the client's device 5
		receive(channel, bytes(CORE, s(0x4952), 5, 0, 9, 0, 0, 0x40000000, 0, 0, 0, 0, 2, 0, 0));
		assertArrayEquals(bytes(CORE, s(0x4943), 5, 9, 0xC0000022, 0, new byte[1]), completion());
	}

	/** Device I/O Request to device 100: file id, completion id, major and minor function, body. */
	static byte[] irp(int fileId, int completionId, int major, int minor, Object... body) {
		return bytes(CORE, s(0x4952), 100, fileId, completionId, major, minor, bytes(body));
	}

	byte[] take(int packetId) {
		for (byte[] pdu : session.sent) {
			if ((pdu[2] & 0xFF | (pdu[3] & 0xFF) << 8) == packetId) {
				session.sent.remove(pdu);
				return pdu;
			}
		}
		throw new AssertionError("no PDU " + Integer.toHexString(packetId));
	}

	/** The next I/O completion; the drive runs the requests on a pool thread. */
	byte[] completion() throws InterruptedException {
		for (int i = 0; i < 500 && session.sent.isEmpty(); i++) {
			Thread.sleep(10);
		}
		assertTrue(!session.sent.isEmpty(), "no completion");
		assertEquals(1, session.sent.size());
		return session.sent.remove(0);
	}
}
