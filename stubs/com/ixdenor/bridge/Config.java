// Stand-in for the viewability bridge SDK's configuration; this stand-in has no settings.
package com.ixdenor.bridge;

final class Config {
}
