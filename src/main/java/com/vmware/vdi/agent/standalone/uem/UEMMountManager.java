/*
 * Mounts a network path read-only at a local directory by running an external mount script, and
 * later unmounts it with a second script. mount checks its settings, creates the mount point and
 * restricts its permissions before running the script. umount runs only while that directory is
 * still recorded and present, and then deletes it. Both commands run through MountWorker, which
 * waits up to the configured timeout in milliseconds.
 */
package com.vmware.vdi.agent.standalone.uem;

import com.vmware.vdi.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class UEMMountManager {
	private static Logger log = Logger.getLogger(UEMMountManager.class);

	private String uemMountScript = null;

	private String uemUmountScript = null;

	private String uemNetworkPath = null;

	private String uemMountPoint = null;

	private long uemMountTimeout = 0;

	/**
	 * Set by mount before the script runs and cleared only after umount deletes the directory, so
	 * calling umount on an instance where mount never got this far returns true without running
	 * any command.
	 */
	private File uemMountPointDir = null;

	public UEMMountManager(String mountScript, String umountScript, String networkPath, String mountPoint,
			long mountTimeout) {
		uemMountScript = mountScript;
		uemUmountScript = umountScript;
		uemNetworkPath = networkPath;
		uemMountPoint = mountPoint;
		uemMountTimeout = mountTimeout;
	}

	public boolean mount() {
		if (uemMountScript == null || uemMountScript.isEmpty()) {
			log.error("Invalid parameter: DEM mount script is empty");
			return false;
		}

		if (uemNetworkPath == null || uemNetworkPath.isEmpty()) {
			log.error("Invalid parameter: DEM network path is empty");
			return false;
		}

		if (uemMountPoint == null || uemMountPoint.isEmpty()) {
			log.error("Invalid parameter: DEM mount point is empty");
			return false;
		}

		uemMountPointDir = new File(uemMountPoint);
		if (uemMountPointDir.exists()) {
			log.debug("The UEM mount point exists already");
		} else {
			// not exist, so create
			if (!uemMountPointDir.mkdirs()) {
				log.debug("Create the DEM mount point fail");
				return false;
			}
		}

		// Clears write, execute and read for everyone and then grants read to the owner alone; a
		// failure here is only logged and the mount still goes ahead.
		if (!uemMountPointDir.setWritable(false, false) || !uemMountPointDir.setExecutable(false, false)
				|| !uemMountPointDir.setReadable(false, false) || !uemMountPointDir.setReadable(true, true)) {
			log.debug("Set the root read-only permission for the DEM mount point fail");
		}

		// Each option is passed as a separate argument, so ProcessBuilder hands it to the script
		// without shell parsing.
		List<String> mountCmd = new ArrayList<String>();
		mountCmd.add(uemMountScript);
		mountCmd.add("-o");
		mountCmd.add("ro,password=");
		mountCmd.add("-d");
		mountCmd.add(uemNetworkPath);
		mountCmd.add("-m");
		mountCmd.add(uemMountPoint);
		mountCmd.add("-g");

		log.info("Mount the DEM network path");
		MountWorker mountWorker = new MountWorker(mountCmd, uemMountTimeout);
		return mountWorker.start();
	}

	public boolean umount() {
		if (uemUmountScript == null || uemUmountScript.isEmpty()) {
			log.error("Invalid parameter: DEM umount script is empty");
			return false;
		}

		// The directory is recorded even when the mount script itself failed, so the unmount
		// script still runs in that case.
		if (uemMountPointDir == null || !uemMountPointDir.exists()) {
			// not mount already
			return true;
		}

		List<String> umountCmd = new ArrayList<String>();
		umountCmd.add(uemUmountScript);
		umountCmd.add("-m");
		umountCmd.add(uemMountPoint);
		umountCmd.add("-f");

		log.info("Umount the DEM network path");
		MountWorker umountWorker = new MountWorker(umountCmd, uemMountTimeout);
		if (!umountWorker.start()) {
			return false;
		}

		// delete the mount point
		if (uemMountPointDir != null) {
			if (!uemMountPointDir.delete()) {
				log.debug("Delete the mount point fail");
			} else {
				uemMountPointDir = null;
			}
		}

		return true;
	}

	/**
	 * Takes effect only on the next mount call.
	 */
	public void setDemNetworkPath(String networkPath) {
		uemNetworkPath = networkPath;
	}

	/**
	 * Runs one command with stderr merged into stdout and reports success only for a zero exit
	 * within the timeout.
	 */
	private class MountWorker {
		private Logger log = Logger.getLogger(MountWorker.class);

		private List<String> cmdParameters = null;

		private long cmdTimeout = 0;

		MountWorker(List<String> parameters, long timeout) {
			cmdParameters = parameters;
			cmdTimeout = timeout;
		}

		public boolean start() {
			if (cmdParameters == null || cmdParameters.isEmpty()) {
				log.error("Run the command fail as it is empty");
				return false;
			}

			String command = cmdParameters.get(0);
			log.debug("Run the command " + command);

			ProcessBuilder pb = new ProcessBuilder(cmdParameters);
			pb.redirectErrorStream(true);
			Process p = null;
			try {
				p = pb.start();

				// waiting the process to finish
				if (p.waitFor(cmdTimeout, TimeUnit.MILLISECONDS)) {
					int exitValue = p.exitValue();
					if (exitValue != 0) {
						log.error("Run the command " + command + " failed as exit value " + exitValue);
						return false;
					}

					return true;
				} else {
					log.error("Run command " + command + " failed as timeout");
					// Kills the process that ran past the timeout before reporting failure.
					p.destroyForcibly();
					return false;
				}
			} catch (Exception e) {
				log.error("Run the command " + command + " exception: " + e.getMessage());
				return false;
			}
		}
	}
}
