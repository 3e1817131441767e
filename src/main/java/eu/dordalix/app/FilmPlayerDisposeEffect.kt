package eu.dordalix.app
