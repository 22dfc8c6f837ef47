/*
 * Handles account setup on the client when a Cerberus server asks for it. prompt disconnects the
 * player and parks a Request, and tick then opens the password screen over the disconnect screen.
 * submit works on one background thread: RECOVER keeps the password briefly for takePassword, and
 * the other modes export a recovery into UPLOADS. Success marks the target for a welcome and
 * reconnects. On login, joined drops the upload and records the welcome connection, and tick then
 * shows the success screen once the player is in-world.
 */
package ru.soldavik.cerberus.client;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ru.soldavik.cerberus.Cerberus;
import ru.soldavik.cerberus.core.Crypto;
import ru.soldavik.cerberus.core.Profile;
import ru.soldavik.cerberus.protocol.Wire;
import ru.soldavik.cerberus.transport.CerberusTransport;
import ru.soldavik.cerberus.transport.LogicalServerIntent;

@Mod.EventBusSubscriber(modid = Cerberus.ID, value = Dist.CLIENT)
public final class AccountFlow {
	/**
	 * Map key made of the server UUID and the name after Crypto.normalizeName, so names that
	 * normalize alike share one entry.
	 */
	private record Target(UUID server, String name) {}

	enum Mode { CREATE, RECOVER, LICENSE }

	/**
	 * Recoveries prepared for the next login. submit caps them at 32 distinct targets, and joined
	 * removes them on login.
	 */
	private static final Map<Target, Profile.Recovery> UPLOADS = new ConcurrentHashMap<>();
	private record Password(char[] value, long created) {
		/**
		 * Zeroes the array in place, so any caller still holding the same array also sees it
		 * wiped.
		 */
		void clear() { Arrays.fill(value, '\0'); }
	}
	private static final Map<Target, Password> PASSWORDS = new ConcurrentHashMap<>();
	/**
	 * Two minutes in nanoTime units. An entry aged exactly 120 s counts as expired in both
	 * takePassword and tick.
	 */
	private static final long PASSWORD_TTL = TimeUnit.MINUTES.toNanos(2);
	/**
	 * Targets whose setup succeeded; joined consumes them to decide on showing the success screen.
	 */
	private static final Set<Target> WELCOME = ConcurrentHashMap.newKeySet();
	private static volatile Connection welcomeConnection;
	record Request(Wire.Challenge challenge, ClientVault.Identity identity, Mode mode, String address, boolean rotating) {}
	private static Request pendingPrompt;
	/**
	 * One worker thread and a queue of 2, so at most one running task and two waiting tasks. A
	 * further submit is rejected by AbortPolicy and handled in submit's catch. The thread is a
	 * daemon thread.
	 */
	private static final ExecutorService PASSWORD_WORKER = new ThreadPoolExecutor(
		1, 1, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(2),
		runnable -> { var thread = new Thread(runnable, "Cerberus-account-password"); thread.setDaemon(true); return thread; },
		new ThreadPoolExecutor.AbortPolicy());
	private AccountFlow() {}

	private static Target target(Wire.Challenge challenge) {
		return new Target(challenge.serverId(), Crypto.normalizeName(challenge.name()));
	}

	/** Returns the stored recovery for this account when its public key matches, otherwise null. */
	static Profile.Recovery upload(Wire.Challenge challenge, String publicKey) {
		return upload(challenge, publicKey, false);
	}
	/**
	 * Unless force is set, a challenge that carries a recovery different from the one prepared for
	 * the same key drops the upload and the welcome mark, then throws. A public key that differs
	 * or an absent entry yields null.
	 */
	static Profile.Recovery upload(Wire.Challenge challenge, String publicKey, boolean force) {
		var prepared = UPLOADS.get(target(challenge));
		if (!force && prepared != null && prepared.publicKey().equals(publicKey) && challenge.recovery() != null
			&& !challenge.recovery().equals(prepared)) {
			UPLOADS.remove(target(challenge), prepared);
			WELCOME.remove(target(challenge));
			throw new IllegalStateException("Account recovery changed during setup");
		}
		return prepared != null && prepared.publicKey().equals(publicKey) ? prepared : null;
	}

	/**
	 * The entry is removed on every call, so a password can be taken only once. The live array is
	 * handed over and no copy remains in the map.
	 */
	static char[] takePassword(Wire.Challenge challenge) {
		var password = PASSWORDS.remove(target(challenge));
		if (password == null) return null;
		if (System.nanoTime() - password.created() >= PASSWORD_TTL) { password.clear(); return null; }
		return password.value();
	}

	/**
	 * Runs on the client thread. Without a LogicalServerIntent screen there is no address to
	 * return to, so the player is only told to retry from the server list.
	 */
	static void prompt(Connection connection, Wire.Challenge challenge, ClientVault.Identity identity, Mode mode, boolean rotating) {
		var minecraft = Minecraft.m_91087_();
		minecraft.execute(() -> {
			if (!connection.m_129536_()) return;
			var address = minecraft.f_91080_ instanceof LogicalServerIntent intent ? intent.cerberus$originalAddress() : null;
			if (address == null) {
				connection.m_129507_(Component.m_237113_("Цербер: выбери сервер в списке и повтори вход"));
				return;
			}
			connection.m_129507_(Component.m_237113_("Цербер: подготовим доступ"));
			// The request is parked after disconnecting; tick opens the password screen once a
			// DisconnectedScreen is current.
			connection.m_129541_();
			pendingPrompt = new Request(challenge, identity, mode, address, rotating);
		});
	}

	/**
	 * The caller's password array is always zeroed, either in the worker's finally or in the
	 * rejection branch.
	 */
	static void submit(AccountPasswordScreen screen, Request request, char[] password) {
		try { PASSWORD_WORKER.execute(() -> {
			var success = false;
			try {
				var challenge = request.challenge();
				if (request.mode() == Mode.RECOVER) {
					// Replacing an existing target is allowed even at the 32-entry cap; only a
					// 33rd distinct target fails.
					if (!challenge.hasRecovery() || PASSWORDS.size() >= 32 && !PASSWORDS.containsKey(target(challenge)))
						throw new IllegalStateException();
					var previous = PASSWORDS.put(target(challenge),
						new Password(password.clone(), System.nanoTime()));
					if (previous != null) previous.clear();
				} else {
					// CREATE and LICENSE derive a recovery from the password through the vault.
					var recovery = ClientAccess.vault().exportAccountRecovery(
						challenge.serverId(), challenge.name(), request.identity(), password);
					if (UPLOADS.size() >= 32 && !UPLOADS.containsKey(target(challenge))) throw new IllegalStateException();
					UPLOADS.put(target(challenge), recovery);
				}
				WELCOME.add(target(challenge));
				success = true;
			} catch (Exception ignored) {
			} finally {
				Arrays.fill(password, '\0');
			}
			var succeeded = success;
			Minecraft.m_91087_().execute(() -> {
				// If the player has left this screen, the result is dropped, but stored passwords
				// and uploads remain.
				if (Minecraft.m_91087_().f_91080_ != screen) return;
				if (succeeded) reconnect(screen, request); else screen.onSubmitFailure();
			});
		}); } catch (RejectedExecutionException ignored) {
			Arrays.fill(password, '\0');
			screen.onSubmitFailure();
		}
	}

	private static void reconnect(AccountPasswordScreen screen, Request request) {
		var minecraft = Minecraft.m_91087_();
		// Reconnects only when the current user name matches the challenge name, ignoring case.
		if (!minecraft.m_91094_().m_92546_().equalsIgnoreCase(request.challenge().name())) {
			screen.onSubmitFailure();
			return;
		}
		var join = new JoinMultiplayerScreen(null);
		ConnectScreen.m_278792_(join, minecraft, ServerAddress.m_171864_(request.address()),
			new ServerData("Северный", request.address(), false), false);
	}

	@SubscribeEvent
	public static void joined(ClientPlayerNetworkEvent.LoggingIn event) {
		var connection = event.getConnection();
		// A null server id means the connection is not a Cerberus one, so it is left alone.
		var serverId = CerberusTransport.serverId(connection.channel());
		if (serverId == null) return;
		var minecraft = Minecraft.m_91087_();
		var target = new Target(serverId, Crypto.normalizeName(minecraft.m_91094_().m_92546_()));
		UPLOADS.remove(target);
		if (WELCOME.remove(target)) welcomeConnection = connection;
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		// Acting only in the END phase keeps this to one run per tick.
		if (event.phase != TickEvent.Phase.END) return;
		var minecraft = Minecraft.m_91087_();
		// Expired passwords are zeroed before removal so they don't stay in memory.
		PASSWORDS.entrySet().removeIf(entry -> {
			if (System.nanoTime() - entry.getValue().created() < PASSWORD_TTL) return false;
			entry.getValue().clear();
			return true;
		});
		if (pendingPrompt != null && minecraft.f_91080_ instanceof DisconnectedScreen) {
			var request = pendingPrompt;
			pendingPrompt = null;
			minecraft.m_91152_(new AccountPasswordScreen(request));
		}
		if (welcomeConnection == null) return;
		if (!welcomeConnection.m_129536_()) { welcomeConnection = null; return; }
		// Waits until f_91074_ and f_91073_ are set and no screen is open. It also waits until the
		// active connection is this welcome connection.
		if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91080_ != null) return;
		if (minecraft.m_91403_() == null || minecraft.m_91403_().m_104910_() != welcomeConnection) return;
		welcomeConnection = null;
		minecraft.m_91152_(new AccountSuccessScreen());
	}
}
