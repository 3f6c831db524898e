/*
 * Exposes a recording's metadata, mostly key frames and a command history, by forwarding calls to
 * a RecordMetaParser, and draws key frames into images and JPEG thumbnails. The parser is either
 * opened here from a file or handed in ready-made; only a parser opened here is closed by close.
 * Drawing replays commands from the command store given to init, so that store must stay loaded
 * while images are requested.
 */
package com.zentario.desktop.player;

import com.zentario.desktop.cache.DesktopCommandRenderer;
import com.zentario.desktop.keyframe.KeyFrameFactory;
import com.zentario.desktop.keyframe.KeyFrameRenderer2;
import com.zentario.desktop.util.ImageCodec;
import com.zentario.desktop.util.ScalrImageScaler;
import com.zentario.desktop.api.record.CommandStore;
import com.zentario.desktop.api.record.KeyFrameGenerator;
import com.zentario.desktop.api.record.RecordMetaStore;
import com.zentario.desktop.api.record.codec.KeyFrameInfo;
import com.zentario.desktop.api.record.codec.MetaFileHeader;
import com.zentario.desktop.api.record.codec.RecordCodecException;
import com.zentario.desktop.api.record.codec.RecordCodecProviderFactory;
import com.zentario.desktop.api.record.codec.RecordMetaParser;
import com.zentario.desktop.api.vo.DeskCommandHis;
import com.zentario.files.CloudFile;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

import org.imgscalr.Scalr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordMetaStoreImpl implements RecordMetaStore {
	private static final Logger logger = LoggerFactory.getLogger(RecordMetaStoreImpl.class);
	/**
	 * Default JPEG quality for thumbnail data, on the 0 to 1 scale of the encoder.
	 */
	private float jpegQuality = 0.65F;
	private RecordMetaParser parser;
	private CommandStore commandStore;
	private DesktopCommandRenderer renderer;
	/**
	 * True only when init opened the parser itself, so close never closes a parser owned by the
	 * caller.
	 */
	private boolean ownsParser;

	/**
	 * 初始化
	 */
	@Override
	public void init(CloudFile file, CommandStore commandStore) throws IOException, RecordCodecException {
		this.commandStore = commandStore;
		this.parser = RecordCodecProviderFactory.getRecordMetaParser(file.cloneOf());
		this.parser.open(file, commandStore);
		this.ownsParser = true;
	}

	/**
	 * 初始化解析方法
	 */
	@Override
	public void init(RecordMetaParser parser, CommandStore commandStore) {
		this.commandStore = commandStore;
		this.parser = parser;
		this.ownsParser = false;
	}

	/**
	 * 关闭
	 */
	@Override
	public void close() {
		// A borrowed parser is only dropped; all references are cleared either way, so an init is
		// needed before further use.
		if (this.ownsParser && this.parser != null) {
			this.parser.close();
		}
		this.parser = null;
		this.commandStore = null;
		this.renderer = null;
	}

	/**
	 * 获取关键帧数量
	 */
	@Override
	public int getKeyFrameCount() {
		return this.parser.getKeyFrameCount();
	}

	/**
	 * 获取关键帧
	 */
	@Override
	public KeyFrameGenerator.KeyFrame getKeyFrame(int index) throws IOException, RecordCodecException {
		return this.parser.getKeyFrame(index);
	}

	/**
	 * 查找给定时间之前的关键帧
	 */
	@Override
	public KeyFrameGenerator.KeyFrame findKeyFrameBeforeTimeMs(long timeMs) throws IOException, RecordCodecException {
		return this.parser.findKeyFrameBeforeTimeMs(timeMs);
	}

	/**
	 * 查找指定指令序号之前的关键帧
	 */
	@Override
	public KeyFrameGenerator.KeyFrame findKeyFrameBeforeCmdIndex(int cmdIndex) throws IOException, RecordCodecException {
		return this.parser.findKeyFrameBeforeCmdIndex(cmdIndex);
	}

	/**
	 * 获取操作链表
	 */
	@Override
	public List<DeskCommandHis> getCommandHisList() {
		return this.parser.getCommandHisList();
	}

	/**
	 * 获取关键帧信息
	 */
	@Override
	public List<KeyFrameInfo> getKeyFrameInfos() {
		return this.parser.getKeyFrameInfos();
	}

	/**
	 * 获取关键帧信息类
	 */
	@Override
	public KeyFrameInfo getKeyFrameInfo(int index) {
		return this.parser.getKeyFrameInfo(index);
	}

	/**
	 * 获取文件大小
	 */
	@Override
	public long getFileSize() throws IOException {
		return this.parser.getFileSize();
	}

	/**
	 * 获取文件头
	 */
	@Override
	public MetaFileHeader getHeader() {
		return this.parser.getHeader();
	}

	/**
	 * 获取关键帧图片
	 */
	@Override
	public BufferedImage getKeyFrameImage(int index) {
		try {
			// The command renderer is built once, from the command store header's protocol, and
			// reused across calls.
			if (this.renderer == null) {
				this.renderer = new DesktopCommandRenderer(this.commandStore.getHeader().getProtocol());
			}

			KeyFrameGenerator.KeyFrame frame = this.parser.getKeyFrame(index);
			// A fresh key frame renderer is made per call, sharing the cached command renderer and
			// reading commands from the store.
			KeyFrameRenderer2 keyFrameRenderer = KeyFrameFactory.createRenderer(this.commandStore, this.renderer);
			keyFrameRenderer.drawKeyFrame(frame);
			return keyFrameRenderer.getImage();
		} catch (IndexOutOfBoundsException e) {
			throw e;
		} catch (Throwable e) {
			logger.error("draw keyframe failed", e);
			return null;
		}
	}

	/**
	 * 获取关键帧缩略图
	 */
	@Override
	public BufferedImage getKeyFrameThumbnail(int keyFrameIndex, int fullWidth, int fullHeight) {
		BufferedImage keyFrameImage = this.getKeyFrameImage(keyFrameIndex);
		if (keyFrameImage == null) {
			return null;
		} else {
			// Width keeps the aspect ratio at the requested height, with integer division: a
			// 1920x1080 frame at height 180 gives 180 * 1920 / 1080 = 320.
			int width = fullHeight * keyFrameImage.getWidth() / keyFrameImage.getHeight();
			ScalrImageScaler scaler = new ScalrImageScaler(Scalr.Method.BALANCED);
			return scaler.scale(keyFrameImage, width, fullHeight);
		}
	}

	/**
	 * 获取关键帧的缩略图数据
	 */
	@Override
	public byte[] getKeyFrameThumbnailData(int keyFrameIndex, int fullWidth, int fullHeight) {
		// Unlike getKeyFrameImage, every failure here, an out-of-range index included, is logged
		// and returns null.
		try {
			BufferedImage keyFrameImage = this.getKeyFrameImage(keyFrameIndex);
			if (keyFrameImage == null) {
				return null;
			} else {
				int width = fullHeight * keyFrameImage.getWidth() / keyFrameImage.getHeight();
				ScalrImageScaler scaler = new ScalrImageScaler(Scalr.Method.BALANCED);
				BufferedImage thumbnail = scaler.scale(keyFrameImage, width, fullHeight);
				// The scaled image is encoded as JPEG at the current jpegQuality, 0.65 unless
				// changed.
				return ImageCodec.encodeJpeg(thumbnail, this.jpegQuality);
			}
		} catch (Throwable e) {
			logger.error("get key frame thumb data failed", e);
			return null;
		}
	}

	/**
	 * 获取JPEG质量
	 */
	public float getJpegQuality() {
		return this.jpegQuality;
	}

	/**
	 * 设置JPEG质量
	 */
	public void setJpegQuality(float jpegQuality) {
		this.jpegQuality = jpegQuality;
	}
	
}
