package com.zentario.stunnel.file;

import com.zentario.stunnel.http.HttpHelper;
import com.zentario.stunnel.util.NettyUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the body of "POST /upload?name=FILE" chunk by chunk into the upload folder (system
 * property {@code stunnel.upload.dir}, by default "stunnel-upload" in the temp folder). The name
 * must be a plain file name. Other requests pass on.
 */
public class ChunkedFileWriteHandler extends ChannelInboundHandlerAdapter {
	public static final String UPLOAD_PATH = "/upload";
	private static final Logger log = LoggerFactory.getLogger(ChunkedFileWriteHandler.class);
	private OutputStream out;
	private File file;
	private boolean uploading = false;

	public static File getUploadDir() {
		return new File(System.getProperty("stunnel.upload.dir",
				new File(System.getProperty("java.io.tmpdir"), "stunnel-upload").getPath()));
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		if (msg instanceof HttpRequest) {
			HttpRequest request = (HttpRequest) msg;
			QueryStringDecoder decoder = new QueryStringDecoder(request.uri());
			uploading = HttpMethod.POST.equals(request.method()) && UPLOAD_PATH.equals(decoder.path());
			if (!uploading) {
				ctx.fireChannelRead(msg);
				return;
			}
			List<String> names = decoder.parameters().get("name");
			String name = names == null ? null : names.get(0);
			if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..")) {
				HttpHelper.sendError(ctx, HttpResponseStatus.BAD_REQUEST);
				return;
			}
			File dir = getUploadDir();
			dir.mkdirs();
			file = new File(dir, name);
			out = new FileOutputStream(file);
			log.info("receiving upload {} from {}", file, ctx.channel().remoteAddress());
		}
		if (!uploading) {
			ctx.fireChannelRead(msg);
			return;
		}
		try {
			if (msg instanceof HttpContent && out != null) {
				HttpContent content = (HttpContent) msg;
				content.content().readBytes(out, content.content().readableBytes());
				if (msg instanceof LastHttpContent) {
					closeFile();
					HttpHelper.sendOk(ctx, file.getName());
				}
			}
		} catch (IOException e) {
			log.error("error writing upload {}", file, e);
			closeFile();
			HttpHelper.sendError(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR);
		} finally {
			NettyUtil.release(msg);
		}
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		closeFile();
		super.channelInactive(ctx);
	}

	private void closeFile() throws IOException {
		if (out != null) {
			out.close();
			out = null;
		}
	}
}
