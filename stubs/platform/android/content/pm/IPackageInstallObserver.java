/*
 * Stand-in for the platform's hidden android.content.pm.IPackageInstallObserver, which the SDK 35
 * jar lacks: the AIDL interface the package manager reports an install result through.
 */
package android.content.pm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPackageInstallObserver extends IInterface {
	void packageInstalled(String packageName, int returnCode) throws RemoteException;

	abstract class Stub extends Binder implements IPackageInstallObserver {
		public IBinder asBinder() {
			return this;
		}
	}
}
