// Set-top-box shim, injected at the top of every page by TvActivity: the page's gSTB API
// (MAG-style calls such as gSTB.Play(url), gSTB.GetPosTime()) forwarded to the native _stb bridge.
(function () {
  if (!window._stb || window.gSTB) return;
  var call = function (name) {
    return function () {
      var r = JSON.parse(window._stb.call(name, JSON.stringify(Array.prototype.slice.call(arguments))));
      return r.v;
    };
  };
  window.gSTB = new Proxy({}, { get: function (t, name) { return typeof name === 'string' ? call(name) : undefined; } });
  window.stb = window.gSTB;
})();
