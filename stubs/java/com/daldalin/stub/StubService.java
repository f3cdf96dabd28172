/*
 * Stand-in for the remote file service that acio is the client of; it is not that service. It
 * serves the library's paths over HTTP and HTTPS on localhost, keeps its data in memory, and does
 * the file service's work for real. Sign-up, confirm, re-email, recover and sign-in are a plain
 * stand-in for a sign-in service: no mail is sent and no code is asked.
 */
package com.daldalin.stub;

import static com.daldalin.io.APIInterface.*;

import com.daldalin.beans.packet.PacketResponse;
import com.daldalin.beans.packet.ProtocolPacket;
import com.daldalin.beans.packet.json.CloudDelete;
import com.daldalin.beans.packet.json.CloudFile;
import com.daldalin.beans.packet.json.CloudPiece;
import com.daldalin.beans.packet.json.CloudUpdate;
import com.daldalin.beans.packet.json.Invite;
import com.daldalin.beans.packet.json.Report;
import com.daldalin.beans.packet.json.Repository;
import com.daldalin.beans.packet.json.Synchronize;
import com.daldalin.beans.packet.json.User;
import com.daldalin.beans.packet.json.Version;
import com.daldalin.beans.protocol.Protocol;
import com.daldalin.io.internal.Context;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Answers the library's HTTP paths from in-memory accounts. handle picks the packet class by path,
 * reads gzipped JSON (plain JSON for the synchronize path) and writes the reply back the same way.
 * serve wraps what answer returns in a response carrying SUCCESS, or sends the request packet back
 * with the protocol of a Refused. Accounts, sign-in tokens, files and their pieces are all shared
 * state guarded by the instance lock through the synchronized serve and synchronize. Apart from
 * the sign-up, confirm, re-email, recover and sign-in paths, reports and version, answer first
 * finds the account by the request token, so a sign-in must come before the other calls. Resume
 * points are derived from how many parts are stored contiguously from part 0.
 */
public class StubService implements HttpHandler {

	private static StubService running;

	/** The packet class of each path but the lightweight one. */
	private static final Map<String, Class<? extends ProtocolPacket>> packets = new HashMap<String, Class<? extends ProtocolPacket>>();
	static {
		for (String path : Arrays.asList(USER_SIGNUP, USER_CONFIRM, USER_REEMAIL, USER_RECOVER, USER_SIGNIN, USER_GET)) {
			packets.put(path, User.class);
		}
		packets.put(REPORT_INFO_ADD, Report.class);
		packets.put(REPORT_ERROR_ADD, Report.class);
		packets.put(VERSION_GET, Version.class);
		packets.put(INVITE_ADD, Invite.class);
		packets.put(REPOSITORY_GET, Repository.class);
		packets.put(FILE_PUT, CloudFile.class);
		packets.put(FILE_UPDATE, CloudFile.class);
		packets.put(PIECE_PUT, CloudPiece.class);
		packets.put(PIECE_GET, CloudPiece.class);
		packets.put(BULK_DELETE, CloudDelete.class);
		packets.put(BULK_UPDATE, CloudUpdate.class);
	}

	private final ObjectMapper mapper = new ObjectMapper();
	private final SecureRandom random = new SecureRandom();
	private final Properties settings = new Properties();
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<Long, Account> tokens = new HashMap<Long, Account>();
	private long lastFileId;

	/** Every report received, info and error alike. */
	public final List<Report> reports = Collections.synchronizedList(new ArrayList<Report>());

	/** One account: its sign-in, its files and when they last changed. */
	public static class Account {
		final Long password;
		boolean confirmed;
		long modified = System.currentTimeMillis();
		public int invites;
		final Map<Long, Stored> files = new LinkedHashMap<Long, Stored>();

		Account(Long password) {
			this.password = password;
		}
	}

	/** A file record and its stored pieces by part. */
	static class Stored {
		CloudFile file;
		final Map<Integer, CloudPiece> pieces = new HashMap<Integer, CloudPiece>();
	}

	/** A request refused with a protocol error. */
	static class Refused extends Exception {
		final Protocol protocol;

		Refused(Protocol protocol) {
			this.protocol = protocol;
		}
	}

	/**
	 * Starts the service once per JVM, on the raw and SSL ports of the library's settings.
	 */
	public static synchronized StubService start() throws Exception {
		if (running == null) {
			StubService service = new StubService();
			FileInputStream in = new FileInputStream("stubs/stub.properties");
			service.settings.load(in);
			in.close();
			HttpServer raw = HttpServer.create(new InetSocketAddress("localhost", Context.getHostPortRaw()), 0);
			HttpsServer ssl = HttpsServer.create(new InetSocketAddress("localhost", Context.getHostPortSSL()), 0);
			ssl.setHttpsConfigurator(new HttpsConfigurator(service.sslContext()));
			for (HttpServer server : Arrays.asList(raw, ssl)) {
				server.createContext("/", service);
				server.setExecutor(Executors.newCachedThreadPool());
				server.start();
			}
			running = service;
		}
		return running;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("File service stand-in listening on http://localhost:" + Context.getHostPortRaw()
				+ " and https://localhost:" + Context.getHostPortSSL());
	}

	public synchronized Account account(String usermail) {
		return accounts.get(usermail);
	}

	private SSLContext sslContext() throws Exception {
		char[] password = settings.getProperty("keystore.password").toCharArray();
		KeyStore keystore = KeyStore.getInstance("JKS");
		FileInputStream in = new FileInputStream(settings.getProperty("keystore"));
		keystore.load(in, password);
		in.close();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keystore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			// Only the lightweight path travels as plain JSON.
			boolean plain = SYNCHRONIZE_GET.equals(path);
			InputStream in = plain ? exchange.getRequestBody() : new GZIPInputStream(exchange.getRequestBody());
			Object reply;
			if (plain) {
				reply = synchronize(mapper.readValue(in, Synchronize.class));
			} else if (packets.containsKey(path)) {
				reply = serve(path, mapper.readValue(in, packets.get(path)));
			} else {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] body = mapper.writeValueAsBytes(reply);
			if (!plain) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				GZIPOutputStream gzip = new GZIPOutputStream(bytes);
				gzip.write(body);
				gzip.close();
				body = bytes.toByteArray();
			}
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		} catch (IOException e) {
			exchange.sendResponseHeaders(400, -1);
		} finally {
			exchange.close();
		}
	}

	private synchronized Synchronize synchronize(Synchronize request) {
		Account account = tokens.get(request.getToken());
		request.setLastModification(account == null ? null : new Date(account.modified));
		return request;
	}

	/**
	 * Answers one packet: the reply carries SUCCESS, or the packet comes back with the error.
	 */
	private synchronized ProtocolPacket serve(String path, ProtocolPacket packet) {
		PacketResponse response = new PacketResponse();
		ProtocolPacket reply;
		try {
			reply = answer(path, packet);
			response.setResult(Protocol.SUCCESS);
		} catch (Refused refused) {
			reply = packet;
			response.setResult(refused.protocol);
		}
		reply.setRequest(null);
		reply.setResponse(response);
		return reply;
	}

	private ProtocolPacket answer(String path, ProtocolPacket packet) throws Refused {
		if (path.startsWith("/user/") && !USER_GET.equals(path)) {
			return sign(path, (User) packet);
		}
		if (path.startsWith("/report/")) {
			Report report = (Report) packet;
			reports.add(report);
			System.out.println(path + ": " + (report.getMessage() != null ? report.getMessage() : report.getOsName()));
			return report;
		}
		if (VERSION_GET.equals(path)) {
			Version version = (Version) packet;
			version.setVersion(settings.getProperty("version"));
			version.setWinDownloadList(Arrays.asList(settings.getProperty("download.win").split(",")));
			version.setMacDownloadList(Arrays.asList(settings.getProperty("download.mac").split(",")));
			version.setLinDownloadList(Arrays.asList(settings.getProperty("download.lin").split(",")));
			return version;
		}
		Account account = packet.getRequest() == null ? null : tokens.get(packet.getRequest().getToken());
		if (account == null) {
			throw new Refused(Protocol.NOT_SIGNED_IN);
		}
		if (USER_GET.equals(path)) {
			User user = (User) packet;
			long used = used(account);
			user.setStorageSize(quota());
			user.setStorageUsed(used);
			user.setStorageFree(quota() - used);
			return user;
		}
		if (INVITE_ADD.equals(path)) {
			account.invites++;
			System.out.println(path + ": invite " + account.invites);
			return packet;
		}
		if (REPOSITORY_GET.equals(path)) {
			Repository repository = (Repository) packet;
			repository.setFiles(new ArrayList<CloudFile>());
			for (Stored stored : account.files.values()) {
				// The last stored part: one less than the parts stored.
				repository.getFiles().add(copy(stored, stored(stored) - 1));
			}
			return repository;
		}
		if (FILE_PUT.equals(path)) {
			CloudFile file = (CloudFile) packet;
			for (Stored stored : account.files.values()) {
				if (file.getFileCRC32().equals(stored.file.getFileCRC32()) && file.getFilename().equals(stored.file.getFilename())) {
					return resume(stored);
				}
			}
			Stored stored = new Stored();
			stored.file = mapper.convertValue(file, CloudFile.class);
			stored.file.setFileId(++lastFileId);
			stored.file.setLastModificationServerTime(touch(account));
			account.files.put(stored.file.getFileId(), stored);
			return resume(stored);
		}
		if (FILE_UPDATE.equals(path)) {
			CloudFile file = (CloudFile) packet;
			Stored stored = file(account, file.getFileId());
			stored.file.setFileCRC32(file.getFileCRC32());
			stored.file.setFileSize(file.getFileSize());
			stored.file.setFilePieces(file.getFilePieces());
			stored.file.setFileFirstPieceSize(file.getFileFirstPieceSize());
			stored.file.setFileNormalPieceSize(file.getFileNormalPieceSize());
			stored.pieces.clear();
			stored.file.setLastModificationServerTime(touch(account));
			return resume(stored);
		}
		if (PIECE_PUT.equals(path)) {
			CloudPiece piece = (CloudPiece) packet;
			Stored stored = file(account, piece.getFileId());
			CRC32 crc = new CRC32();
			crc.update(piece.getData() == null ? new byte[0] : piece.getData().getBytes());
			if (piece.getData() == null || piece.getPieceCRC32() == null || crc.getValue() != piece.getPieceCRC32()) {
				throw new Refused(Protocol.CRC32_MATCH_FAILED);
			}
			if (stored.pieces.containsKey(piece.getPiecePart())) {
				throw new Refused(Protocol.PIECE_ALREADY_EXIST);
			}
			piece.setPieceSize(Base64.getDecoder().decode(piece.getData()).length);
			if (used(account) + piece.getPieceSize() > quota()) {
				throw new Refused(Protocol.NOT_AVAILABLE_SPACE);
			}
			stored.pieces.put(piece.getPiecePart(), mapper.convertValue(piece, CloudPiece.class));
			piece.setData(null);
			return piece;
		}
		if (PIECE_GET.equals(path)) {
			CloudPiece piece = (CloudPiece) packet;
			CloudPiece stored = file(account, piece.getFileId()).pieces.get(piece.getPiecePart());
			if (stored == null) {
				throw new Refused(Protocol.PIECE_DOESTN_EXIST);
			}
			return mapper.convertValue(stored, CloudPiece.class);
		}
		if (BULK_DELETE.equals(path)) {
			for (CloudFile file : ((CloudDelete) packet).getFiles()) {
				account.files.remove(file.getFileId());
			}
			touch(account);
			return packet;
		}
		CloudUpdate update = (CloudUpdate) packet;
		List<CloudFile> updated = new ArrayList<CloudFile>();
		Date modified = touch(account);
		for (CloudFile file : update.getFiles()) {
			Stored stored = account.files.get(file.getFileId());
			if (stored != null) {
				stored.file.setFilename(file.getFilename());
				stored.file.setFilepathAbsolute(file.getFilepathAbsolute());
				stored.file.setFilepathRelative(file.getFilepathRelative());
				stored.file.setFilenameGroup(file.getFilenameGroup());
				stored.file.setMarked(file.getMarked());
				stored.file.setLastModificationServerTime(modified);
				updated.add(copy(stored, stored(stored) - 1));
			}
		}
		update.setFiles(updated);
		return update;
	}

	/**
	 * The sign-in stand-in: accounts by mail, confirmed without a code, random tokens.
	 */
	private ProtocolPacket sign(String path, User user) throws Refused {
		Account account = accounts.get(user.getUsermail());
		if (USER_SIGNUP.equals(path)) {
			if (account == null) {
				accounts.put(user.getUsermail(), new Account(user.getPassword()));
			}
			return user;
		}
		if (account == null || (USER_REEMAIL.equals(path) && account.confirmed)) {
			throw new Refused(Protocol.NOT_SIGNED_IN);
		}
		if (USER_CONFIRM.equals(path)) {
			account.confirmed = true;
		} else if (USER_SIGNIN.equals(path)) {
			if (!account.confirmed || !account.password.equals(user.getPassword())) {
				throw new Refused(Protocol.NOT_SIGNED_IN);
			}
			user.setToken(random.nextLong());
			tokens.put(user.getToken(), account);
		}
		user.setPassword(null);
		return user;
	}

	private static Stored file(Account account, Long fileId) throws Refused {
		Stored stored = account.files.get(fileId);
		if (stored == null) {
			throw new Refused(Protocol.FILE_DOESTN_EXIST);
		}
		return stored;
	}

	/** Moves the account's last modification strictly forward. */
	private static Date touch(Account account) {
		account.modified = Math.max(System.currentTimeMillis(), account.modified + 1);
		return new Date(account.modified);
	}

	private static long used(Account account) {
		long used = 0;
		for (Stored stored : account.files.values()) {
			for (CloudPiece piece : stored.pieces.values()) {
				used += piece.getPieceSize();
			}
		}
		return used;
	}

	/** How many parts are stored from part 0 on. */
	private static int stored(Stored stored) {
		int parts = 0;
		while (stored.pieces.containsKey(parts)) {
			parts++;
		}
		return parts;
	}

	private long quota() {
		return Long.parseLong(settings.getProperty("quota"));
	}

	/** The record with its resume point: the next part to send, none when nothing is stored. */
	private CloudFile resume(Stored stored) {
		int parts = stored(stored);
		return copy(stored, parts > 0 ? parts : -1);
	}

	/** A copy of the record with part and its offset as the sync point; none for a negative part. */
	private CloudFile copy(Stored stored, int part) {
		CloudFile file = mapper.convertValue(stored.file, CloudFile.class);
		file.setLastSyncPiecePart(part < 0 ? null : part);
		file.setLastSyncPieceStart(part < 0 ? null : part == 0 ? 0 : file.getFileFirstPieceSize() + (part - 1) * file.getFileNormalPieceSize());
		return file;
	}
}
