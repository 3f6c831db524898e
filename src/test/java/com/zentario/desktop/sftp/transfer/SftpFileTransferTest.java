package com.zentario.desktop.sftp.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.zentario.desktop.api.client.ssh.AuthMethod;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.handlers.CloudDesktopHandler;
import com.zentario.desktop.api.handlers.DesktopHandlerFactory;
import com.zentario.desktop.api.vo.DeskFileHisEvent;
import com.zentario.desktop.command.CmdInstruction;
import com.zentario.desktop.disk2.LocalFileService;
import com.zentario.desktop.filetransfer.zmodem.SshSessionFactory;
import com.zentario.desktop.ssh.Sshd;
import com.zentario.files.disk.SessionDisk;
import com.zentario.job.JobListener;
import com.zentario.job.Result;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SftpFileTransferTest {
	final Map<Integer, Boolean> replies = new ConcurrentHashMap<>();
	final List<DeskFileHisEvent> history = new CopyOnWriteArrayList<>();

	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler h) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, h);
	}

	boolean op(SftpFileTransfer sftp, int id, String... args) throws Exception {
		sftp.handleFileOperation(cmd -> replies.put(id, success(cmd)), id, args);
		long end = System.currentTimeMillis() + 10000;
		while (!replies.containsKey(id) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		return replies.get(id);
	}

	static boolean success(Command cmd) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(cmd.getDataBuffer(), 0, cmd.getDataLen()));
			in.skipBytes(3);
			in.readUTF();
			in.readInt();
			return in.readBoolean();
		} catch (Exception e) {
			return false;
		}
	}

	static Result await(BlockingQueue<Result> results) throws InterruptedException {
		return results.poll(20, TimeUnit.SECONDS);
	}

	@Test
	void fileOperationsAndTransfersWithHistory() throws Exception {
		assumeTrue(Sshd.available(), "needs root and openssh-server");
		DesktopHandlerFactory.registerHandler(proxy(CloudDesktopHandler.class, (p, m, a) -> {
			if (m.getName().equals("triggerFileHis")) {
				history.addAll((List<DeskFileHisEvent>) a[1]);
			}
			return null;
		}));
		Path local = Files.createTempDirectory("h12disk");
		Files.createDirectories(local.resolve("data/up/sub"));
		Files.createDirectories(local.resolve("down"));
		Files.write(local.resolve("data/up/a.txt"), "alpha".getBytes(StandardCharsets.UTF_8));
		Files.write(local.resolve("data/up/sub/b.txt"), "beta".getBytes(StandardCharsets.UTF_8));
		Files.write(local.resolve("top.txt"), "top".getBytes(StandardCharsets.UTF_8));
		LocalFileService cfs = new LocalFileService(Collections.singletonMap(SessionDisk.DiskParam.BASE_PATH, local.toString()));
		SessionDisk disk = proxy(SessionDisk.class, (p, m, a) -> m.getName().equals("getCFSService") ? cfs : null);
		BlockingQueue<Result> results = new LinkedBlockingQueue<>();
		JobListener listener = proxy(JobListener.class, (p, m, a) -> {
			if (m.getName().equals("onResult")) {
				results.add((Result) a[1]);
			}
			return null;
		});
		String name = "h12sftp" + System.nanoTime();
		String base = "/tmp/" + name;
		try (Sshd sshd = new Sshd()) {
			UserInfo ui = proxy(UserInfo.class, (p, m, a) -> m.getName().equals("getPassword") ? Sshd.PASSWORD
					: m.getReturnType() == boolean.class ? Boolean.TRUE : null);
			Session session = SshSessionFactory.openSession(Sshd.USER, Sshd.PASSWORD, null, "127.0.0.1", sshd.port, ui,
					null, AuthMethod.PASSWORD);
			SftpFileTransfer sftp = new SftpFileTransfer(session, sshd.env());
			assertTrue(op(sftp, 1, "mkdir", "/tmp", name));
			// a link to a folder is listed as a folder
			Files.createSymbolicLink(Paths.get(base, "ln"), Paths.get("/tmp"));
			CmdInstruction ls = new CmdInstruction("ls", 8);
			sftp.listDirectory(base, ls);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(ls.getDataBuffer(), 0, ls.getDataLen()));
			in.skipBytes(3);
			assertEquals(List.of("ls", 8, true, base, 1, true), List.of(in.readUTF(), in.readInt(), in.readBoolean(), in.readUTF(), in.readInt(), in.readBoolean()));
			sftp.putFileFromDisk(base, disk, "data/up/", listener);
			assertTrue(await(results).isSuccess());
			assertEquals("beta", new String(Files.readAllBytes(Paths.get(base, "up/sub/b.txt")), StandardCharsets.UTF_8));
			// a file at the disk's root
			sftp.putFileFromDisk(base, disk, "top.txt", listener);
			assertTrue(await(results).isSuccess());
			assertEquals("top", new String(Files.readAllBytes(Paths.get(base, "top.txt")), StandardCharsets.UTF_8));
			assertTrue(op(sftp, 2, "ls", base + "/up"));
			assertTrue(op(sftp, 3, "rename", base + "/up/a.txt", base + "/up/c.txt"));
			assertTrue(op(sftp, 4, "cp", base + "/up/c.txt", base + "/up/sub"));
			assertTrue(op(sftp, 5, "mv", base + "/up/sub/", base));
			assertFalse(op(sftp, 6, "rename", base + "/none", base + "/x"));
			sftp.getFileToDisk(base + "/sub", disk, "down", listener);
			assertTrue(await(results).isSuccess());
			assertEquals("alpha", new String(Files.readAllBytes(local.resolve("down/sub/c.txt")), StandardCharsets.UTF_8));
			assertTrue(op(sftp, 7, "rm", "/tmp", name + "/"));
			assertFalse(Files.exists(Paths.get(base)));
			Thread.sleep(300);
			Set<String> actions = history.stream().map(DeskFileHisEvent::getAction).collect(Collectors.toSet());
			for (String action : new String[] { "MKDIR", "UPLOAD", "RENAME", "COPY", "MOVE", "DOWNLOAD", "DELETE" }) {
				assertTrue(actions.contains(action), action);
			}
			sftp.disconnect();
			session.disconnect();
		} finally {
			new ProcessBuilder("rm", "-rf", local.toString(), base).start().waitFor();
		}
	}
}
