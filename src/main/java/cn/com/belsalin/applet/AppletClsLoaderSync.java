/*
 * Downloads a named package from a servlet and saves it as a local jar, returning the package's
 * class files to the caller. synchronizerPackageCodeAndReturn serializes a RequestVO and posts it
 * over a URLConnection, reads the whole reply, inflates it and deserializes a ResponseVO. It then
 * writes the returned ClassFileVO entries into one jar per package and logs how long each stage
 * took. Every failure reaches the caller as a ClassNotFoundException.
 * compressBytes/decompressBytes and swapPos are public helpers, and encryptClass and
 * unEncryptClass apply them in mirrored order.
 */
package cn.com.belsalin.applet;

import cn.com.jalredor.wlappletloader.to.ClassFileVO;
import cn.com.jalredor.wlappletloader.to.RequestVO;
import cn.com.jalredor.wlappletloader.to.ResponseVO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * 从服务器端下载包并写入本地Jar文件,请求直接采用OutputStream流输出.
 */
public class AppletClsLoaderSync {

	/**
	 * Lazily created by getDefaultSynchronizer, so every caller of that method shares the same
	 * instance and its loadUtil.
	 */
	private static AppletClsLoaderSync m_default = null;
	private static Hashtable htMakedDir = new Hashtable();

	private AppletClsLoaderSync() {
	}

	/**
	 * Supplies the timestamp used in log lines, the transport protocol that decides whether SSL is
	 * configured, and the SSL setup itself.
	 */
	private WLTAppletUtil loadUtil = new WLTAppletUtil(); //

	/**
	 * 得到缺省的唯一的对象！
	 * @return
	 */
	public static AppletClsLoaderSync getDefaultSynchronizer() {
		if (m_default == null) {
			m_default = new AppletClsLoaderSync();
		}
		return m_default;
	}

	FileOutputStream fout = null;

	/**
	 * 同步package,并返回所有其下的文件!
	 * @param packageName 同步的包名
	 * @param _fileName 当前的类文件名
	 * @param servletURL 访问哪个同步的Servlet
	 * @param localFileBase 本地文件基本路径
	 * @param _contextPath WebApplication -> ContextPath
	 */
	public ClassFileVO[] synchronizerPackageCodeAndReturn(String packageName, String _fileName, String servletURL, String localFileBase, String _contextPath) throws ClassNotFoundException { //
		// Any failure other than ClassNotFoundException is printed and rewrapped. A null from
		// getByteFromInputStream or deserialize therefore surfaces as a null dereference that ends
		// up as ClassNotFoundException with its message.
		try {
			System.out.println("[" + loadUtil.getCurrTime() + "]开始下载包[" + packageName + "](" + _fileName + ")...");
			long ll_1 = System.currentTimeMillis(); //
			URL url = new URL(servletURL); //
			URLConnection conn = url.openConnection(); //
			if ("https".equals(loadUtil.getTransPortProtocol())) {
				loadUtil.setSSLContext(conn); //		
			}
			conn.setDoInput(true); //
			// Output must be enabled before getOutputStream is called below. The two zero timeouts
			// mean the connect and the read wait without limit.
			conn.setDoOutput(true); //
			conn.setUseCaches(true); //
			conn.setConnectTimeout(0); //
			conn.setReadTimeout(0); //
			conn.setRequestProperty("Content-type", "text/html"); //
			long ll_1_conn = System.currentTimeMillis(); //
			// Measures only opening the connection object and configuring it; this figure is sent
			// to the server in the request.
			int li_connTime = (int) (ll_1_conn - ll_1); //

			//发送数据,并返回数据
			RequestVO parVO = new RequestVO(); // 业务类型
			parVO.setRequestType("download_package"); //
			parVO.setClientIP(getLocalHostIP()); //
			parVO.setClassname(_fileName); // 当前类名
			parVO.setPackagename(packageName); // 当前包名
			parVO.setConnTime(li_connTime); //建连接用了多少时间
			long ll_begin_net = System.currentTimeMillis(); //
			byte[] outBytes = serialize(parVO); //发往服务器端的字节
			conn.setRequestProperty("Content-Length", outBytes.length + ""); //
			// The request body is fully written and closed by outputToServer before
			// getInputStream, which is the order URLConnection needs to read the reply.
			OutputStream request_out = conn.getOutputStream(); //
			String str_in_desc = outputToServer(request_out, outBytes); //

			//接收服务器返回的压缩内容并解压
			InputStream response_in = conn.getInputStream(); //
			byte[] inBytes = getByteFromInputStream(response_in); //从服务器端返回的字节
			long ll_end_net = System.currentTimeMillis(); //
			int li_in_length = inBytes.length; //
			// The reply body is a deflate stream. If it is truncated or malformed, decompressBytes
			// returns whatever it inflated so far, and deserialization then decides whether that
			// is usable.
			byte[] decompressBytes = decompressBytes(inBytes); ////反向压缩
			int li_in_compresslength = decompressBytes.length; ////反向压缩
			// Produces text such as 400/1000Bytes=0/0K,压缩比40%. The ratio is compressed length
			// times 100 divided by inflated length.
			String str_out_desc = li_in_length + "/" + li_in_compresslength + "Bytes=" + (li_in_length / 1024) + "/" + (li_in_compresslength / 1024) + "K,压缩比" + (li_in_length * 100 / li_in_compresslength) + "%";
			ResponseVO returnVO = (ResponseVO) deserialize(decompressBytes); //服务器端执行的结果集
			ClassFileVO[] cfvos = returnVO.getFileVOs(); //类文件的集合.
			//判断是否返回值空,则说明服务器端出错!
			if (cfvos == null) {
				throw new ClassNotFoundException("从服务器端下载包[" + packageName + "](" + _fileName + ")失败，因为返回值为null."); //
			}

			//写回本地文件
			long li_writeFileTime = writePackageToLocal(2, localFileBase, packageName, cfvos); //
			long li_k = getTotalK(cfvos); //
			long ll_2 = System.currentTimeMillis(); //
			long ll_alltime = ll_2 - ll_1; //
			long ll_readFileTime = returnVO.getReadFileTime(); //
			// Network time is the span from serializing the request to having all reply bytes,
			// minus the server's own file-reading time. Everything not spent on the network or on
			// writing the jar counts as others.
			long ll_trans = (ll_end_net - ll_begin_net) - ll_readFileTime; //
			long ll_others = ll_alltime - (ll_end_net - ll_begin_net) - li_writeFileTime; //

			if (cfvos.length == 0) {
				throw new ClassNotFoundException("[" + loadUtil.getCurrTime() + "]从服务器端下载包[" + packageName + "](" + _fileName + ")失败，因为找到的文件数量为0"); //
			}
			System.out.println("[" + loadUtil.getCurrTime() + "]结束下载包[" + packageName + "](" + _fileName + ")写入本地文件成功,文件大小共 (" + li_k + ") K,文件数目共 (" + cfvos.length + ") 个,共耗时[" + ll_alltime + "],握手耗时[" + li_connTime + "],服务器抽取文件[" + ll_readFileTime + "],网络传输[" + ll_trans + "],写文件[" + li_writeFileTime + "],其他计算(写本地文件费时)[" + ll_others + "],入参[" + str_in_desc + "],返回[" + str_out_desc + "]");
			return cfvos; //
		} catch (ClassNotFoundException e) {
			throw e; //
		} catch (Exception e) {
			e.printStackTrace(); //
			throw new ClassNotFoundException("从服务器端下载包[" + packageName + "](" + _fileName + ")失败，原因：" + e.getMessage()); //
		}
	}

	/**
	 * 取得本地的IP地址
	 * @return
	 */
	private String getLocalHostIP() {
		try {
			return InetAddress.getLocalHost().getHostAddress(); //
		} catch (Exception ex) {
			// Lookup failures are not fatal; the request carries this placeholder address instead.
			return "0.0.0.0"; //
		}
	}

	/**
	 * 取得所有文件的K数
	 * @param _vos
	 * @return
	 */
	private long getTotalK(ClassFileVO[] _vos) {
		try {
			long ll_return = 0; //
			for (int i = 0; i < _vos.length; i++) {
				if (_vos[i].getByteCodes() != null) {
					ll_return = ll_return + _vos[i].getByteCodes().length; //
				}
			}
			// Integer division, so 3000 total bytes reports 2 K. Any exception, such as a null
			// array element, reports -1 instead.
			return ll_return / 1024; //
		} catch (Exception ex) {
			return -1; //
		}
	}

	/**
	 * 将包文件写到本地,打包成一个Jar文件。
	 * @param _type
	 * @param localFileBase
	 * @param packageName
	 * @param cfvos
	 */
	private long writePackageToLocal(int _type, String localFileBase, String packageName, ClassFileVO[] cfvos) {
		if (cfvos == null || cfvos.length <= 0) { //
			return -1; //
		}
		// The base path is joined without a separator, so base /tmp/lib/ and package com.a.b give
		// /tmp/lib/com_a_b.jar. The base therefore needs a trailing separator.
		String str_newPackageName = packageName.replace(".", "_");
		String str_jarFileName = localFileBase + str_newPackageName + ".jar";
		try {
			long ll_1 = System.currentTimeMillis(); //

			File dir = new File(localFileBase); //
			if (!dir.exists()) {
				dir.mkdirs(); // 创建包目录
			}

			try (JarOutputStream jout = new JarOutputStream(new FileOutputStream(str_jarFileName))) {
				for (int i = 0; i < cfvos.length; i++) { //
					String str_fileName = cfvos[i].getClassFileName(); //文件名称	
					// Each ClassFileVO name becomes a jar entry path as given. A repeated name
					// makes putNextEntry throw, and the whole jar is then discarded.
					jout.putNextEntry(new JarEntry(str_fileName)); //
					ByteArrayInputStream bin = new ByteArrayInputStream(cfvos[i].getByteCodes());
					byte[] buf = new byte[2048];
					int len = -1;
					while ((len = bin.read(buf)) > 0) {
						jout.write(buf, 0, len);
					}
					jout.closeEntry();
					bin.close();
				}
			}
			long ll_2 = System.currentTimeMillis(); //
			return ll_2 - ll_1;
		} catch (Exception ex) {
			ex.printStackTrace();
			// Removes a partly written jar so that no incomplete archive is left at that path. The
			// method then returns -1 in place of the elapsed milliseconds.
			new File(str_jarFileName).delete(); //删掉写了一半的Jar,下次重新下载
			return -1;
		}
	}

	/**
	 * 向服务器写
	 * @param _out
	 * @param _bytes
	 */
	private String outputToServer(OutputStream _out, byte[] _bytes) {
		try {
			_out.write(_bytes);
			_out.flush();
			_out.close();
			// Returns a size summary such as 1536Bytes=1K for the log. On a write error it returns
			// null, and the caller still goes on to read a reply.
			return _bytes.length + "Bytes=" + (_bytes.length / 1024) + "K"; //
		} catch (Exception ex) {
			ex.printStackTrace();
			return null; //
		}
	}

	/**
	 * 从InputStream里得到字节码
	 * @param _inputstream
	 * @return
	 */
	private byte[] getByteFromInputStream(InputStream _inputstream) {
		ByteArrayOutputStream baos = null; //
		try {
			baos = new ByteArrayOutputStream(); //
			byte[] buf = new byte[2048]; //
			int len = -1; //
			// Reads to end of stream, so the call blocks until the server closes or finishes the
			// response.
			while ((len = _inputstream.read(buf)) != -1) {
				baos.write(buf, 0, len); //
			}
			return baos.toByteArray(); //
		} catch (Exception ex) {
			ex.printStackTrace(); //
			return null; //
		} finally {
			try {
				_inputstream.close(); //
				baos.close(); //
			} catch (Exception exx) {
				exx.printStackTrace(); //
			}
		}
	}

	/**
	 * 加擾这个类
	 * @param _bytes
	 * @return
	 */
	public byte[] encryptClass(byte[] _bytes) {
		// Compression comes first and swapping second; unEncryptClass undoes them in reverse
		// order.
		byte[] bytes = compressBytes(_bytes); //
		return swapPos(bytes); //
	}

	/**
	 * 解扰
	 * @param _bytes
	 * @return
	 */
	public byte[] unEncryptClass(byte[] _bytes) {
		byte[] bytes = swapPos(_bytes); //
		return decompressBytes(bytes);
	}

	/**
	 * 交换字节码
	 * @param _bytes
	 * @return
	 */
	private byte[] swapPos(byte[] _bytes) {
		// Arrays of 100 bytes or fewer are returned untouched. Otherwise the array is changed in
		// place: in each full 100-byte block, offsets 0..19 swap with offsets 99..80. For 250
		// bytes, the two blocks swap 0↔99 and 100↔199, and the last 50 bytes stay put. Applying it
		// twice restores the input.
		if (_bytes.length > 100) {
			int li_batchs = _bytes.length / 100;
			byte b_temp = 0;
			for (int j = 0; j < li_batchs; j++) {
				for (int i = 0; i < 20; i++) {
					// Equal bytes are left alone, which gives the same result as swapping them.
					if (_bytes[j * 100 + i] != _bytes[(j + 1) * 100 - (i + 1)]) {
						b_temp = _bytes[j * 100 + i];
						_bytes[j * 100 + i] = _bytes[(j + 1) * 100 - (i + 1)];
						_bytes[(j + 1) * 100 - (i + 1)] = b_temp;
					}
				}
			}
			return _bytes;
		} else {
			return _bytes;
		}
	}

	/**
	 * 序列化对象为字节码
	 * @param _obj
	 * @return
	 */
	private byte[] serialize(Object _obj) {
		ByteArrayOutputStream buf = null;
		ObjectOutputStream out = null; //
		try {
			buf = new ByteArrayOutputStream(); //
			out = new ObjectOutputStream(buf); //
			out.writeObject(_obj); //
			return buf.toByteArray(); //
		} catch (Exception ex) {
			ex.printStackTrace();
			return null; //
		} finally {
			try {
				out.close(); //
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 将字节码反序列化为对象
	 * @param _bytes
	 * @return
	 */
	private Object deserialize(byte[] _bytes) {
		ObjectInputStream in = null; //
		try {
			in = new ObjectInputStream(new ByteArrayInputStream(_bytes)); //
			// Only classes under the listed packages, java.lang and java.util pass; the trailing
			// !* rejects all others. A rejected class makes readObject throw, and this method then
			// returns null.
			in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("cn.com.jalredor.wlappletloader.to.*;java.lang.*;java.util.*;!*")); //只接受响应对象及其中的基本类,其他类一律拒绝
			Object obj = in.readObject(); //
			in.close(); //
			return obj; //
		} catch (Exception ex) {
			ex.printStackTrace(); //
			return null; //
		} finally {
			try {
				in.close(); //
			} catch (Exception e) {

			}
		}
	}

	/**
	 * 压缩字节
	 */
	public byte[] compressBytes(byte[] _initbytes) {
		Deflater compressor = new Deflater(); //
		compressor.setLevel(Deflater.BEST_COMPRESSION); //
		compressor.setInput(_initbytes); //Give the compressor the data to compress
		// finish() marks the input complete, so the loop below can drain every compressed byte
		// until finished() is true.
		compressor.finish(); //
		ByteArrayOutputStream bos = new ByteArrayOutputStream(_initbytes.length); //Create an expandable byte array to hold the compressed data.
		byte[] buf = new byte[1024]; //
		while (!compressor.finished()) {
			int count = compressor.deflate(buf);
			bos.write(buf, 0, count);
		}
		compressor.end(); //释放本地资源
		try {
			bos.close(); //
		} catch (Exception e) {
			e.printStackTrace();
		}
		byte[] compressedData = bos.toByteArray(); //Get the compressed data
		return compressedData; //
	}

	/**
	 * 解压字节
	 * @param _initbyte
	 * @return
	 */
	public byte[] decompressBytes(byte[] _initbyte) {

		Inflater decompressor = new Inflater();
		decompressor.setInput(_initbyte); //	Decompress the bytes
		ByteArrayOutputStream bos = new ByteArrayOutputStream(_initbyte.length); //
		byte[] buf = new byte[1024]; //
		while (!decompressor.finished()) {
			try {
				int count = decompressor.inflate(buf);
				bos.write(buf, 0, count);
				// A zero-byte inflate while the inflater needs more input or a dictionary means it
				// can never finish. Breaking here stops an endless loop on truncated data and
				// keeps the partial output.
				if (count == 0 && (decompressor.needsInput() || decompressor.needsDictionary())) {
					break; //数据不完整,无法继续解压
				}
			} catch (DataFormatException e) {
				break; //数据格式错误,无法继续解压
			}
		}
		decompressor.end(); //释放本地资源
		try {
			bos.close(); //
		} catch (IOException e) {
		}
		byte[] decompressedData = bos.toByteArray(); //Get the decompressed data 
		return decompressedData; //
	}
}
