package com.zentario.gateway.proxy;

import com.zentario.common.util.JsonUtil;
import com.zentario.desktop.api.DesktopServiceFactory;
import com.zentario.desktop.api.cache.CloudCache;
import com.zentario.desktop.api.client.FileTransfer;
import com.zentario.desktop.api.client.KeyEvent;
import com.zentario.desktop.api.client.PointerEvent;
import com.zentario.desktop.api.client.delegate.JobProgress;
import com.zentario.desktop.api.client.ssh.disk.DiskOperation;
import com.zentario.desktop.api.client.RDPKeyEvent;
import com.zentario.desktop.api.constant.DesktopType;
import com.zentario.desktop.api.constant.DeviceType;
import com.zentario.desktop.api.constant.RenderType;
import com.zentario.desktop.api.consumer.WebSocketConsumer;
import com.zentario.desktop.api.handlers.DesktopHandlerFactory;
import com.zentario.desktop.api.ping.WebsocketPingServerFactory;
import com.zentario.desktop.api.vo.ClientInfo;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.api.websocket.Connection;
import com.zentario.desktop.api.websocket.WebSocket;
import com.zentario.desktop.command.CmdInstruction;
import com.zentario.desktop.consumer2.ConsumerFactory;
import com.zentario.desktop.core.client.RecordClient;
import com.zentario.desktop.xrdp.session.ResponseChecker;
import com.zentario.desktop.task.NamedThreadFactory;
import com.zentario.job.JobListener;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The WebSocket endpoint browsers open for sessions,
 * {@value #PATH}?suKey=&lt;token&gt;&amp;desk=&lt;DesktopType&gt;[&amp;type=keepAlive].
 * suKey=speed_test goes to the transit ping. Otherwise the token is exchanged with the server for
 * the session's environment (fetchTransitEnv), the session is loaded by DeskCacheService and a
 * consumer of its kind joins it; drawing commands go out as frames (binary or text, as the
 * consumer is set). Text frames in, fields split by commas:
 * <ul>
 * <li>{@code k,<keysym>,<1|0>} a key pressed or released</li>
 * <li>{@code e,<id>,<keyCode>,<char code>,<alt>,<ctrl>,<shift>} a browser key event (a terminal's
 * keys): id 400 typed, 401 pressed, 402 released, the browser's key code and char (as a number),
 * the modifiers 1 or 0; e.g. Enter {@code e,401,13,13,0,0,0}</li>
 * <li>{@code p,<x>,<y>,<button>,<type>} the pointer ({@link PointerEvent} button and event bits)</li>
 * <li>{@code s,<text>} text typed (a newline is {@code \n}), {@code c,<text>} the clipboard</li>
 * <li>{@code ping,<nonce>}, {@code o,<name>,<value>} an option (size "g": an SSH terminal's
 * rows x columns, a telnet one's columns x rows; "charset", ...)</li>
 * <li>a playback session (an environment with recordInfo), which starts playing as it opens:
 * {@code r,play}, {@code r,pause}, {@code r,time,<ms>,<n>} and {@code r,index,<command index>,<n>}
 * move it ({@code <n>} comes back as the rate of the play-info command that answers),
 * {@code r,speed,<0.5 to 8>}</li>
 * <li>{@code f,<index>,["<op>","<arg>",...]} a file operation (a JSON array) on the session's file
 * transfer (an SSH session's SFTP, with allowFileTransfer), answered by DISK commands with
 * that index: {@code ls <folder>}, {@code mkdir <parent> <name>}, {@code rename <from> <to>},
 * {@code rm <folder> <name>...}, {@code cp|mv <path>... <folder>};
 * {@code put-file-from-disk <target folder> <session disk path>} and
 * {@code get-file-to-disk <target path> <session disk folder>} answer the job id, then
 * {@code file-trans-progress} (a JobProgress as JSON: STARTED, PROGRESS, RESULT);
 * {@code cancel-file-trans <job id>}. A refused one answers false and the reason.</li>
 * </ul>
 */
public class DesktopWebSocketServer {

	private static final Logger log = LoggerFactory.getLogger(DesktopWebSocketServer.class);
	public static final String PATH = "/cloudTransit/cloud/desksocket.do";

	private final EventLoopGroup group = new NioEventLoopGroup(2, new NamedThreadFactory("DesktopWebSocket"));
	private final Channel serverChannel;

	public DesktopWebSocketServer(String host, int port) {
		ServerBootstrap bootstrap = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536),
								new WebSocketServerProtocolHandler(PATH, null, false, 1048576, false, true),
								new Endpoint());
					}
				});
		try {
			serverChannel = bootstrap.bind(host, port).syncUninterruptibly().channel();
		} catch (RuntimeException e) {
			group.shutdownGracefully();
			throw e;
		}
		log.info("desktop websocket listens on {}:{}", host, getPort());
		group.scheduleAtFixedRate(DesktopWebSocketServer::checkSessions, 5, 5, TimeUnit.SECONDS);
	}

	/**
	 * Closes the sessions no browser holds any more and drops the stopped ones.
	 */
	private static void checkSessions() {
		try {
			DesktopServiceFactory.getDeskCacheService().onSessionHoldFire();
			DesktopServiceFactory.getDeskCacheService().onEnvCheckFire();
		} catch (RuntimeException e) {
			log.warn("session check failed", e);
		}
	}

	public int getPort() {
		return ((InetSocketAddress) serverChannel.localAddress()).getPort();
	}

	public void close() {
		serverChannel.close().syncUninterruptibly();
		group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
	}

	/**
	 * A browser's session socket: the consumer it feeds and the cache it drives.
	 */
	static WebSocket createSessionSocket(Map<String, String> params) {
		Map<String, Object> answer = DesktopHandlerFactory.getHandler().fetchTransitEnv(DesktopType.valueOf(params.get("desk")), params.get("suKey"));
		if (!ResponseChecker.isSuccess(answer)) {
			throw new IllegalArgumentException(String.valueOf(answer.get("msg")));
		}
		TransEnvironment env = JsonUtil.fromJson((String) answer.get("env"), TransEnvironment.class);
		boolean keepAlive = "keepAlive".equals(params.get("type"));
		return new WebSocket() {
			private WebSocketConsumer consumer;
			private CloudCache cache;
			private Connection connection;

			@Override
			public void onOpen(Connection connection) {
				this.connection = connection;
				try {
					switch (env.getProtocol()) {
						case SSH:
							consumer = keepAlive ? ConsumerFactory.createKeepAlive(env, connection) : ConsumerFactory.createSsh(env, connection);
							break;
						case TELNET:
							consumer = keepAlive ? ConsumerFactory.createKeepAlive(env, connection) : ConsumerFactory.createTerminal(env, connection);
							break;
						default:
							consumer = keepAlive ? ConsumerFactory.createKeepAlive(env, connection) : ConsumerFactory.createDesktop(env, connection);
					}
					consumer.setMessageSource(DesktopHandlerFactory.getMessageSource());
					consumer.updateClientInfo(new ClientInfo(DeviceType.PC, RenderType.HTML5));
					cache = DesktopServiceFactory.getDeskCacheService().loadCache(env);
					if (cache == null || cache.isStopped()) {
						String reason = cache != null ? cache.getCloseReason() : null;
						consumer.sendErrorMessage(reason != null && !reason.isEmpty() ? reason : "服务器已经断开连接");
						connection.disconnect();
					} else {
						cache.addConsumer(consumer);
					}
				} catch (Exception e) {
					log.warn("session {} refused: {}", env.getSessionKey(), e.toString());
					connection.disconnect();
				}
			}

			@Override
			public void onMessage(String data) {
				String[] f = data.split(",", 3);
				try {
					consumer.setLastRequest(System.currentTimeMillis());
					switch (f[0]) {
						case "k":
							consumer.send(new KeyEvent(0, Integer.parseInt(f[1]), "1".equals(f[2])));
							break;
						case "e":
							String[] k = data.split(",");
							consumer.send(new RDPKeyEvent(0, Integer.parseInt(k[1]), Integer.parseInt(k[2]), (char) Integer.parseInt(k[3]),
									"1".equals(k[4]), "1".equals(k[5]), "1".equals(k[6])));
							break;
						case "p":
							String[] p = data.split(",");
							consumer.send(new PointerEvent(0, Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]), Integer.parseInt(p[4])));
							break;
						case "s":
							consumer.sendStrWithKeyboard(data.substring(2));
							break;
						case "c":
							consumer.setClipboard(data.substring(2));
							break;
						case "ping":
							consumer.ping(f[1]);
							break;
						case "o":
							consumer.setOptions(f[1], f[2]);
							break;
						case "r":
							playback((RecordClient) cache.getClient(), data.split(","));
							break;
						case "f":
							fileOperation(cache, consumer, Integer.parseInt(f[1]), JsonUtil.fromJson(f[2], String[].class));
							break;
						default:
							log.debug("unknown message {}", f[0]);
					}
				} catch (Exception e) {
					log.warn("session {} message {}: {}", env.getSessionKey(), f[0], e.toString());
				}
			}

			@Override
			public void onClose(int closeCode, String message) {
				if (consumer != null) {
					consumer.onDisconnect(connection);
					if (cache != null) {
						cache.disconnect(consumer);
					}
				}
			}
		};
	}

	private static void playback(RecordClient player, String[] f) {
		switch (f[1]) {
			case "play":
				player.play();
				break;
			case "pause":
				player.pause();
				break;
			case "time":
				player.locateToTime(Integer.parseInt(f[2]), Integer.parseInt(f[3]));
				break;
			case "index":
				player.locateToCmdIndex(Integer.parseInt(f[2]), Integer.parseInt(f[3]));
				break;
			case "speed":
				player.setPlaySpeed(Double.parseDouble(f[2]));
				break;
			default:
				log.debug("unknown playback message {}", f[1]);
		}
	}

	/**
	 * A browser's file operation on the session's file transfer; transfers between the session
	 * disk and the target report their progress to that browser.
	 */
	private static void fileOperation(CloudCache cache, WebSocketConsumer consumer, int index, String[] args) {
		CmdInstruction reply = new CmdInstruction(args[0], index);
		try {
			FileTransfer transfer = cache.getFileTransfer();
			switch (DiskOperation.operation(args[0])) {
				case PUT_FILE_FROM_DISK:
					String job = transfer.putFileFromDisk(args[1], cache.getSessionDisk(), args[2], progressTo(consumer, index));
					reply.success();
					reply.writeUTF(job);
					break;
				case GET_FILE_TO_DISK:
					job = transfer.getFileToDisk(args[1], cache.getSessionDisk(), args[2], progressTo(consumer, index));
					reply.success();
					reply.writeUTF(job);
					break;
				case CANCEL_FILE_TRANS:
					reply.writeBoolean(transfer.cancel(args[1]));
					break;
				default:
					transfer.handleFileOperation(consumer, index, args);
					return;
			}
		} catch (Exception e) {
			reply.reset();
			reply.writeUTF(e.getMessage() != null ? e.getMessage() : "未知错误");
		}
		consumer.addInstruction(reply);
	}

	private static JobListener progressTo(WebSocketConsumer consumer, int index) {
		return JobProgress.listener(p -> {
			CmdInstruction cmd = new CmdInstruction(DiskOperation.FILE_TRANS_PROGRESS.getOp(), index);
			cmd.success();
			cmd.writeUTF(JsonUtil.toJson(p));
			consumer.addInstruction(cmd);
		});
	}

	/**
	 * Joins one netty websocket to the session or ping socket.
	 */
	private static class Endpoint extends SimpleChannelInboundHandler<TextWebSocketFrame> implements Connection {
		private Channel channel;
		private WebSocket socket;

		@Override
		public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
			if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
				channel = ctx.channel();
				Map<String, String> params = new HashMap<>();
				String uri = ((WebSocketServerProtocolHandler.HandshakeComplete) evt).requestUri();
				for (Map.Entry<String, List<String>> e : new QueryStringDecoder(uri).parameters().entrySet()) {
					params.put(e.getKey(), e.getValue().get(0));
				}
				try {
					socket = "speed_test".equals(params.get("suKey")) ? WebsocketPingServerFactory.createWebsocket(params)
							: createSessionSocket(params);
				} catch (RuntimeException e) {
					log.warn("websocket refused: {}", e.toString());
				}
				if (socket == null) {
					disconnect();
				} else {
					socket.onOpen(this);
				}
			} else {
				super.userEventTriggered(ctx, evt);
			}
		}

		@Override
		protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame frame) {
			if (socket != null) {
				socket.onMessage(frame.text());
			}
		}

		@Override
		public void channelInactive(ChannelHandlerContext ctx) throws Exception {
			if (socket != null) {
				socket.onClose(1000, null);
			}
			super.channelInactive(ctx);
		}

		@Override
		public boolean isOpen() {
			return channel != null && channel.isActive();
		}

		@Override
		public void sendMessage(String data) {
			channel.writeAndFlush(new TextWebSocketFrame(data));
		}

		@Override
		public void sendMessage(byte[] data, int offset, int length) {
			channel.writeAndFlush(new BinaryWebSocketFrame(Unpooled.copiedBuffer(data, offset, length)));
		}

		@Override
		public void disconnect() {
			if (channel != null) {
				channel.close();
			}
		}
	}
}
