// Stand-in for the ad SDK's ATNetworkConfirmInfo (download confirmation): a network with no fill
// never asks for one; the type exists for the listeners' onDownloadConfirm signatures.
package com.anythink.core.api;

public class ATNetworkConfirmInfo {
}
